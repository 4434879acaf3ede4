/*
 * Holds one TLV as a sub-type plus raw value bytes, with the length always taken from the value
 * array.
 */
package com.aldero.protocol.amp.tlv;

import com.aldero.protocol.amp.AmpDataBuilder;
import com.aldero.protocol.amp.AmpParsingException;

public class TlvElement {

	protected final TlvSubType type;
	/**
	 * Stored as given, not copied, so changes to the caller's array show in getLength, getValue
	 * and buildDataBytes.
	 */
	protected final byte[] value;

	protected TlvElement(TlvSubType type) {
		this(type, new byte[0]);
	}

	public TlvElement(TlvSubType type, byte[] value) {
		this.type = type;
		this.value = value;
	}

	public TlvSubType getType() {
		return type;
	}

	public int getLength() {
		return value.length;
	}

	public byte[] getValue() {
		return value;
	}

	/**
	 * Throws on a mismatch, so it only ever returns true, and callers use it as a guard before
	 * parsing.
	 */
	public boolean checkTlvType(TlvSubType expType) throws AmpParsingException {
		if (expType != type) {
			throw new AmpParsingException(String.format("Invalid TLV type, actual=%s expected=%s", type, expType));
		}
		return true;
	}

	public byte[] buildDataBytes() {
		AmpDataBuilder builder = new AmpDataBuilder();
		builder.putTlv(this);
		return builder.getBytes();
	}

	@Override
	public String toString() {
		return String.format("TlvElement [type=%s, length=%s]", type, value.length);
	}

}
