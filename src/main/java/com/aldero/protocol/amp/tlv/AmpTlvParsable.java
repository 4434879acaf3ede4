/*
 * Contract for objects that fill their fields from a TlvElement, failing with AmpParsingException.
 */
package com.aldero.protocol.amp.tlv;

import com.aldero.protocol.amp.AmpParsingException;

public interface AmpTlvParsable {

	public void parseTlv(TlvElement tlv) throws AmpParsingException;

}
