/*
 * Reads an activation code TLV: the constructor rejects any sub-type other than ACTIVATION_CODE,
 * then parses the value as a single string.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpDataParser;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.AmpTlvParsable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

public class ActivationCodeTlv implements AmpTlvParsable {

	private String activationCode;

	public ActivationCodeTlv(TlvElement tlv) throws AmpParsingException {
		tlv.checkTlvType(TlvSubType.ACTIVATION_CODE);
		parseTlv(tlv);
	}

	public String getActivationCode() {
		return activationCode;
	}

	@Override
	public void parseTlv(TlvElement tlv) throws AmpParsingException {

		AmpDataParser parser = new AmpDataParser(tlv.getValue());

		activationCode = parser.getString();

		// Called after the single string is read, as the end check on the value bytes.
		parser.checkEnd();
	}

	@Override
	public String toString() {
		return String.format("ActivationCodeTlv [activationCode=%s]", activationCode);
	}

}
