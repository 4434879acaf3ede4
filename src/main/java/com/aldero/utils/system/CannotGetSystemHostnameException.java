package com.aldero.utils.system;

/**
 * Exception which will be thrown if cannot get hostname.
 *
 */
public class CannotGetSystemHostnameException extends Exception {

	/**
	 * Construct exception without message.
	 *
	 */
	public CannotGetSystemHostnameException() {
		// Carries no detail; callers needing a cause string should use the message constructor.
		super();
	}

	/**
	 * Construct exception with message.
	 *
	 * @param msg Message which describes error.
	 */
	public CannotGetSystemHostnameException(final String msg) {
		// The message is the only detail kept, since no cause is chained.
		super(msg);
	}

}
