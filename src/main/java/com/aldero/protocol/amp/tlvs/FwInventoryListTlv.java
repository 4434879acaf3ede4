/*
 * Decodes a firmware inventory TLV into a list of records, one per firmware type, each naming the
 * primary, standby and running firmware. The value is read as back-to-back records until the
 * parser has no bytes left, so the list length comes from the data, not from a count field.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpDataParser;
import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.AmpTlvParsable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

import java.util.LinkedList;
import java.util.List;

public class FwInventoryListTlv implements AmpTlvParsable {

	/**
	 * Non-static inner class, so each record is tied to the FwInventoryListTlv instance that
	 * created it.
	 */
	public class FwInventory {
		private final byte fwType;
		private final String primaryFw;
		private final String standbyFw;
		private final String runningFw;

		public FwInventory(byte type, String primary, String standby, String running) {
			this.fwType = type;
			this.primaryFw = primary;
			this.standbyFw = standby;
			this.runningFw = running;
		}

		public byte getFwType() {
			return fwType;
		}

		public String getPrimaryFw() {
			return primaryFw;
		}

		public String getStandbyFw() {
			return standbyFw;
		}

		public String getRunningFw() {
			return runningFw;
		}

		@Override
		public String toString() {
			return String.format("FwInventory [fwType=0x%02X, primaryFw=%s, standbyFw=%s, runningFw=%s]",
					fwType, primaryFw, standbyFw, runningFw);
		}

	}

	private List<FwInventory> fwInventoryList;

	public FwInventoryListTlv(TlvElement tlv) throws AmpParsingException {
		tlv.checkTlvType(TlvSubType.FW_INVENTORY_LIST);
		parseTlv(tlv);
	}

	public List<FwInventory> getFwInventoryList() {
		return fwInventoryList;
	}

	@Override
	public void parseTlv(TlvElement tlv) throws AmpParsingException {

		// Reset on every parse; an empty value leaves it empty.
		fwInventoryList = new LinkedList<>();

		AmpDataParser parser = new AmpDataParser(tlv.getValue());

		while (parser.hasRemaining()) {

			// Each record is one type byte, then three strings in primary, standby, running order.
			byte fwType = parser.getByte();
			String primaryFw = parser.getString();
			String standbyFw = parser.getString();
			String runningFw = parser.getString();

			fwInventoryList.add(new FwInventory(fwType, primaryFw, standbyFw, runningFw));
		}

		parser.checkEnd();
	}

	@Override
	public String toString() {
		return String.format("FwInventoryListTlv [fwInventoryList=%s]", fwInventoryList);
	}

}
