/*
 * Base checked exception for AMP errors, optionally with a message.
 */
package com.aldero.protocol.amp;

public class AmpException extends Exception {

	public AmpException() {
		super();
	}

	public AmpException(String msg) {
		super(msg);
	}

}
