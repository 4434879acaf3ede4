package com.aldero.utils.system;

/**
 * Exception which will be thrown if cannot get system memory usage.
 *
 */
public class CannotGetSystemMemUsageException extends Exception {

	/**
	 * Construct exception without message.
	 *
	 */
	public CannotGetSystemMemUsageException() {
		// Carries no detail; callers needing a cause string should use the message constructor.
		super();
	}

	/**
	 * Construct exception with message.
	 *
	 * @param msg Message which describes error.
	 */
	public CannotGetSystemMemUsageException(final String msg) {
		// The message is the only detail kept, since no cause is chained.
		super(msg);
	}

}
