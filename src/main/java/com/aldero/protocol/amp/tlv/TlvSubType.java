/*
 * Maps each TLV sub-type to its numeric wire code, with a linear lookup from a code back to its
 * constant.
 */
package com.aldero.protocol.amp.tlv;

import com.aldero.protocol.amp.AmpParsingException;

public enum TlvSubType {

	STATUS_BLOCK(0x0000),
	ALARM_BLOCK(0x0001),
	STATS_BLOCK(0x0002),
	DEVICE_INFO(0x0003),
	IFACE_INFO_LIST(0x0004),
	FW_INVENTORY_LIST(0x0005),
	HW_INVENTORY_LIST(0x0006),
	ALARM_INFO(0x0007),
	BITMAP(0x0008),
	STATS_DATA_LIST(0x0009),
	CONFIG_PARAM_SET_IND(0x000A),
	UINT32_LIST(0x000B),
	CONFIG_PARAM_LIST(0x000C),
	RESULT_CODE(0x000D),
	OPER_INFO(0x000E),
	PKG_INFO(0x000F),
	EXT_PKG_INFO(0x0010),
	IP4(0x0011),
	IP6(0x0012),
	IP4_LIST(0x0013),
	IP6_LIST(0x0014),
	GROUP_LIST(0x0015),
	INST_INFO(0x0016),
	FW_PKG_DL_STATUS(0x0017),
	FW_PKG_DELIV_STATUS_LIST(0x0018),
	TIME_RANGE(0x0019),
	LOG_EVENTS(0x001A),
	MORE_LOGS_IND(0x001B),
	FW_INST_ERR_DET_LIST(0x001C),
	
	STATION_STATS(0x0020),
	
	ACTIVATION_CODE(0x0030),	
	DEVICE_ANNOUNCEMENT(0x0031),
	UUID_ANNOUNCEMENT(0x0032),
	
	PACKAGE_DELIVERY_OPER_INFO(0x0037),
	PACKAGE_INFO(0x0038),
	PACKAGE_DELIVERY_BLOCK_INFO(0x0039),
	PACKAGE_BLOCK(0x003A),
	
	;

	private int value;

	private TlvSubType(int val) {
		this.value = val;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Scans all constants in declaration order, so getEnumByValue(0x0037) returns
	 * PACKAGE_DELIVERY_OPER_INFO. A code with no constant, such as 0x001D between
	 * FW_INST_ERR_DET_LIST and STATION_STATS, throws AmpParsingException.
	 */
	public static TlvSubType getEnumByValue(int value) throws AmpParsingException {
		for (TlvSubType v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		// The code is printed as eight hex digits, so 0x1D shows as 0x0000001D.
		throw new AmpParsingException(String.format("Unknown TlvSubType (0x%08X)!", value));
	}
}
