/*
 * Lists the AMP message types, pairing each with its wire code and the AmpMsgType it is sent as;
 * getEnumByValue turns a received code back into a constant.
 */
package com.aldero.protocol.amp.tlv;

import static com.aldero.protocol.amp.AmpMsgType.ACK;
import static com.aldero.protocol.amp.AmpMsgType.CON;
import static com.aldero.protocol.amp.AmpMsgType.NON;

import com.aldero.protocol.amp.AmpMsgType;
import com.aldero.protocol.amp.AmpParsingException;

public enum TlvType {

	/**
	 * For each CON request that has an ACK response, the response code is the request code plus
	 * 0x40, as with 0x23 and 0x63. SYNC_STATUS_REPORT and the package-block pair, with codes from
	 * 0x80 to 0x82, fall outside that pattern.
	 */
	REGISTRATION_REQ(0x00, CON),
	REGISTRATION_RESP(0x40, ACK),
	ALARM_NOTIF_REQ(0x01, CON),
	ALARM_NOTIF_RESP(0x41, ACK),
	STATS_DATA_REQ(0x02, CON),
	STATS_DATA_RESP(0x42, ACK),
	CONFIG_REQ(0x03, CON),
	CONFIG_RESP(0x43, ACK),
	CONFIG_CHANGE_REQ(0x04, CON),
	CONFIG_CHANGE_RESP(0x44, ACK),
	FW_UPGRADE_REQ(0x05, CON),
	FW_UPGRADE_RESP(0x45, ACK),
	FW_DELIV_REQ(0x06, CON),
	FW_DELIV_RESP(0x46, ACK),
	FW_DELIV_STATUS_REQ(0x07, CON),
	FW_DELIV_STATUS_RESP(0x47, ACK),
	FW_INST_REQ(0x08, CON),
	FW_INST_RESP(0x48, ACK),
	FW_INST_ERR_DET_REQ(0x09, CON),
	FW_INST_ERR_DET_RESP(0x49, ACK),
	LOG_REQ(0x0A, CON),
	LOG_RESP(0x4A, ACK),
	SYNC_STATUS_REPORT(0x80, NON),
	PERFORM_DEV_ANNOUN_REQ(0x10, CON),
	PERFORM_DEV_ANNOUN_RESP(0x50, ACK),
	FINISH_DEV_ANNOUN_REQ(0x11, CON),
	FINISH_DEV_ANNOUN_RESP(0x51, ACK),
	
	PACKAGE_DELIVERY_NOTIF_REQ(0x22, CON),
	PACKAGE_DELIVERY_NOTIF_RESP(0x62, ACK),
	PACKAGE_DELIVERY_STATUS_REQ(0x23, CON),
	PACKAGE_DELIVERY_STATUS_RESP(0x63, ACK),
	PACKAGE_DELIVERY_ABORT_REQ(0x24, CON),
	PACKAGE_DELIVERY_ABORT_RESP(0x64, ACK),	
	PACKAGE_BLOCK_NOTIF_REQ(0x81, CON),
	PACKAGE_BLOCK_ACK_RESP(0x82, NON),
	
	;

	private int value;
	private AmpMsgType ampMsgType;

	private TlvType(int val, AmpMsgType msgType) {
		this.value = val;
		this.ampMsgType = msgType;
	}

	public int getValue() {
		return value;
	}
	
	public AmpMsgType getAmpMsgType() {
		return ampMsgType;
	}

	/**
	 * Linear scan of all constants; an unlisted code such as 0x12 throws AmpParsingException
	 * rather than returning null.
	 */
	public static TlvType getEnumByValue(int value) throws AmpParsingException {
		for (TlvType v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		throw new AmpParsingException(String.format("Unknown TlvType (0x%08X)!", value));
	}
}
