package com.aldero.utils.system;

/**
 * Exception which will be thrown if cannot get system uptime.
 *
 */
public class CannotGetSystemUptimeException extends Exception {

	/**
	 * Construct exception without message.
	 *
	 */
	public CannotGetSystemUptimeException() {
		// Carries no detail; callers needing a cause string should use the message constructor.
		super();
	}

	/**
	 * Construct exception with message.
	 *
	 * @param msg Message which describes error.
	 */
	public CannotGetSystemUptimeException(final String msg) {
		// The message is the only detail kept, since no cause is chained.
		super(msg);
	}

}
