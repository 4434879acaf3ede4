/*
 * Models an alarm block TLV as a list of alarms, each with an id byte, a SET or CLEARED state and
 * a counter byte.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpParsingException;
import com.aldero.protocol.amp.tlv.AmpTlvParsable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

import java.util.LinkedList;
import java.util.List;

public class AlarmBlockTlv implements AmpTlvParsable {

	public List<Alarm> alarms;

	public class Alarm {
		public byte id;
		public AlarmState state;
		public byte counter;
	}

	public enum AlarmState {
		SET, CLEARED
	};

	public AlarmBlockTlv(TlvElement tlv) throws AmpParsingException {
		tlv.checkTlvType(TlvSubType.ALARM_BLOCK);
		parseTlv(tlv);
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void parseTlv(TlvElement tlv) throws AmpParsingException {
		// Creates the list empty; no alarm is read from the value bytes.
		alarms = new LinkedList<>();
	}

}
