/*
 * Decodes a device announcement TLV into device id, device name, model id and software version,
 * after the constructor checks that the sub-type is DEVICE_ANNOUNCEMENT.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpDataParser;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.AmpTlvParsable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

public class DeviceAnnouncementTlv implements AmpTlvParsable {

	private String deviceId;
	private String deviceName;
	private int deviceModelId;
	private short swVersion;

	public DeviceAnnouncementTlv(TlvElement tlv) throws AmpParsingException {
		tlv.checkTlvType(TlvSubType.DEVICE_ANNOUNCEMENT);
		parseTlv(tlv);
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getDeviceModelId() {
		return deviceModelId;
	}

	public short getSwVersion() {
		return swVersion;
	}

	@Override
	public void parseTlv(TlvElement tlv) throws AmpParsingException {

		AmpDataParser parser = new AmpDataParser(tlv.getValue());

		// Field order is fixed at two strings, then an int, then a short; reordering these reads
		// misaligns every field after the change.
		deviceId = parser.getString();
		deviceName = parser.getString();
		deviceModelId = parser.getInt();
		swVersion = parser.getShort();

		parser.checkEnd();
	}

	@Override
	public String toString() {
		// The model id and version print as zero-padded hex, so a model id of 255 shows as
		// 0x000000FF.
		return String.format(
				"DeviceAnnouncementTlv [deviceId=%s, deviceName=%s, deviceModelId=0x%08X, swVersion=0x%04X]",
				deviceId, deviceName, deviceModelId, swVersion);
	}

}
