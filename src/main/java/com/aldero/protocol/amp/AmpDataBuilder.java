package com.aldero.protocol.amp;

import com.aldero.protocol.amp.model.AmpParameter;
import com.aldero.protocol.amp.tlv.TlvElement;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes AMP fields, big-endian, into a growing buffer; the counterpart of AmpDataParser.
 */
public class AmpDataBuilder {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Writes the low n bytes of v, high first: put(0x1234, 2) gives 12 34, and put(-1, 2) gives FF
	 * FF.
	 */
	private void put(long v, int n) {
		for (int i = n - 1; i >= 0; i--) {
			out.write((int) (v >> (8 * i)));
		}
	}

	/**
	 * 3 bytes: version(4 bits) type(2) hasUuid(1) segmented(1) | encrypted(1) groups(1) signed(1)
	 * optBits(5) | session id; then the 6-byte UUID. The UUID flag is set whenever there is a UUID.
	 */
	public void putAmpHeader(AmpHeaderData h) {
		boolean hasUuid = h.uuid != null;
		// msgType's value is not masked, so it must fit 2 bits. E.g. version 1, type value 2, with
		// UUID, unsegmented gives 0x1A.
		out.write((h.ampVersion & 0x0F) << 4 | h.msgType.getValue() << 2 | (hasUuid ? 0x02 : 0) | (h.isSegmented ? 0x01 : 0));
		out.write((h.isEncrypted ? 0x80 : 0) | (h.hasGroups ? 0x40 : 0) | (h.isSigned ? 0x20 : 0) | (h.optBits & 0x1F));
		out.write(h.sessionId);
		if (hasUuid) {
			out.writeBytes(h.uuid.getBytes());
		}
	}

	/**
	 * Raw bytes, with no length.
	 */
	public void putByteArray(byte[] data) {
		out.writeBytes(data);
	}

	/**
	 * 2-byte type, 2-byte length, then the value.
	 */
	public void putTlv(int type, byte[] value) {
		put(type, 2);
		// The length keeps only its low 16 bits, so the value must be at most 65535 bytes.
		put(value.length, 2);
		out.writeBytes(value);
	}

	public void putTlv(TlvElement t) {
		putTlv(t.getType().getValue(), t.getValue());
	}

	public void putByte(byte v) throws AmpBuildingException {
		put(v, 1);
	}

	public void putShort(short v) throws AmpBuildingException {
		put(v, 2);
	}

	public void putInt(int v) throws AmpBuildingException {
		put(v, 4);
	}

	/**
	 * A 1-byte length followed by the UTF-8 bytes, so at most 255 bytes.
	 */
	public void putString(String s) throws AmpBuildingException {
		if (s == null) {
			throw new AmpBuildingException("String is null");
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// Counts bytes, not characters: 128 "é" make 256 bytes and are refused.
		if (b.length > 0xFF) {
			throw new AmpBuildingException("String longer than 255 bytes: " + s);
		}
		put(b.length, 1);
		out.writeBytes(b);
	}

	/**
	 * 2-byte id, then the value in the width of its type. The value must be boxed as the factory
	 * for its type takes it.
	 */
	public void putAmpParameter(AmpParameter p) throws AmpBuildingException {
		Object v = p.getValue();
		if (p.getType() == null || v == null) {
			throw new AmpBuildingException("Parameter without type or value");
		}
		// Written to a side buffer first, so a failure leaves nothing of this parameter behind.
		AmpDataBuilder b = new AmpDataBuilder();
		b.put(p.getId(), 2);
		try {
			switch (p.getType()) {
			case U8:
			case I8:
				// Unsigned types share the signed box: U8 200 is held as (byte) -56 and written as
				// C8.
				b.put((Byte) v, 1);
				break;
			case U16:
			case I16:
				b.put((Short) v, 2);
				break;
			case U32:
			case I32:
				b.put((Integer) v, 4);
				break;
			case U64:
			case I64:
				b.put((Long) v, 8);
				break;
			case FLOAT:
				// IEEE 754 bits, e.g. 1.0f is written as 3F 80 00 00.
				b.put(Float.floatToIntBits((Float) v), 4);
				break;
			case DOUBLE:
				b.put(Double.doubleToLongBits((Double) v), 8);
				break;
			case BOOL:
				b.put((Boolean) v ? 1 : 0, 1);
				break;
			case STR:
				b.putString((String) v);
				break;
			default:
				throw new AmpBuildingException("Unsupported AMP type " + p.getType());
			}
		} catch (ClassCastException e) {
			throw new AmpBuildingException("Value does not match type " + p.getType() + ": " + v);
		}
		out.writeBytes(b.getBytes());
	}

	public byte[] getBytes() {
		return out.toByteArray();
	}
}
