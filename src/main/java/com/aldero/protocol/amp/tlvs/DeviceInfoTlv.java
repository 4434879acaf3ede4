/*
 * Decodes a device info TLV into UUID, device model id, capfile software version and serial
 * number, after checking that the sub-type is DEVICE_INFO.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpDataParser;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.AmpTlvParsable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

public class DeviceInfoTlv implements AmpTlvParsable {

	private AmpUuid uuid;
	private int devModelId;
	private short capfileSwVer;
	private String serialNo;

	public DeviceInfoTlv(TlvElement tlv) throws AmpParsingException {
		tlv.checkTlvType(TlvSubType.DEVICE_INFO);
		parseTlv(tlv);
	}

	public AmpUuid getUuid() {
		return uuid;
	}

	public int getDevModelId() {
		return devModelId;
	}

	public short getCapfileSwVer() {
		return capfileSwVer;
	}

	public String getSerialNo() {
		return serialNo;
	}

	@Override
	public void parseTlv(TlvElement tlv) throws AmpParsingException {

		AmpDataParser parser = new AmpDataParser(tlv.getValue());

		// Reads run in wire order: UUID, int, short, then string. This differs from
		// DeviceAnnouncementTlv, where the strings come first, and checkEnd follows the last read.
		uuid = parser.getAmpUuid();
		devModelId = parser.getInt();
		capfileSwVer = parser.getShort();
		serialNo = parser.getString();

		parser.checkEnd();
	}

	@Override
	public String toString() {
		// Formatter adds 2^16 to a negative short under %X, so a version of -1 prints as 0xFFFF,
		// still four digits.
		return String.format(
				"DeviceInfoTlv [uuid=%s, devModelId=0x%08X, capfileSwVer=0x%04X, serialNo=%s]",
				uuid, devModelId, capfileSwVer, serialNo);
	}

}
