package com.aldero.utils.system;

/**
 * Exception which will be thrown if cannot get LSB file data or data can not be parsed correctly.
 *
 */
public class CannotGetLsbReleaseException extends Exception {

	/**
	 * Construct exception without message.
	 *
	 */
	public CannotGetLsbReleaseException() {
		// Carries no detail; callers needing a cause string should use the message constructor.
		super();
	}

	/**
	 * Construct exception with message.
	 *
	 * @param msg Message which describes error.
	 */
	public CannotGetLsbReleaseException(final String msg) {
		// The message is the only detail kept, since no cause is chained.
		super(msg);
	}

}
