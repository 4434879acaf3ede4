/*
 * Signals malformed or unexpected AMP input, such as a message-type or length mismatch.
 */
package com.aldero.protocol.amp;

public class AmpParsingException extends AmpException {

	public AmpParsingException() {
		super();
	}

	public AmpParsingException(String msg) {
		super(msg);
	}

}
