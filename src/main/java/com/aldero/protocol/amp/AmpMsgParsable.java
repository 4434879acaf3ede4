/*
 * Implemented by types that fill themselves from a received AmpMsg.
 */
package com.aldero.protocol.amp;

public interface AmpMsgParsable {

	
	public void parseAmpMsg(AmpMsg m) throws AmpParsingException;
}
