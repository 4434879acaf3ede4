package com.aldero.protocol.amp;

import com.aldero.protocol.amp.model.AmpParameter;
import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads AMP fields, big-endian, in place over the given array: bytes written into the array after
 * construction are what later reads see (AmpEngine decrypts the payload into it). Running out of
 * bytes throws AmpParsingException.
 */
public class AmpDataParser {

	/**
	 * The buffer shares the array, so bytes decrypted into it later are visible to reads that come
	 * after.
	 */
	private final ByteBuffer buf;

	public AmpDataParser(byte[] data) {
		this.buf = ByteBuffer.wrap(data);
	}

	private void need(int n) throws AmpParsingException {
		if (buf.remaining() < n) {
			throw new AmpParsingException(String.format("Need %d bytes, %d left", n, buf.remaining()));
		}
	}

	/**
	 * Reads the 3-byte header (see AmpDataBuilder.putAmpHeader) and, when its UUID flag is set,
	 * the 6-byte UUID.
	 */
	public AmpHeaderData getAmpHeader() throws AmpParsingException {
		need(AmpEngine.AMP_HDR_LEN);
		// b0 holds the version in bits 7-4, the type in bits 3-2, the UUID flag in bit 1 and the
		// segmented flag in bit 0; 0x12 gives version 1, type 0, UUID present, not segmented.
		int b0 = buf.get() & 0xFF;
		int b1 = buf.get() & 0xFF;
		AmpHeaderData h = new AmpHeaderData();
		h.ampVersion = (byte) (b0 >> 4);
		int type = (b0 >> 2) & 0x03;
		// The type can only be 0..3 here. It is an ordinal, so reordering AmpMsgType changes what
		// every message decodes to.
		if (type >= AmpMsgType.values().length) {
			throw new AmpParsingException("Unknown AMP message type " + type);
		}
		h.msgType = AmpMsgType.values()[type];
		h.hasUuid = (b0 & 0x02) != 0;
		h.isSegmented = (b0 & 0x01) != 0;
		// b1 holds encrypted in bit 7, groups in bit 6 and signed in bit 5; the low five bits are
		// kept as optBits.
		h.isEncrypted = (b1 & 0x80) != 0;
		h.hasGroups = (b1 & 0x40) != 0;
		h.isSigned = (b1 & 0x20) != 0;
		h.optBits = (byte) (b1 & 0x1F);
		// The earlier need covers this third byte. The UUID checks its own length.
		h.sessionId = buf.get();
		if (h.hasUuid) {
			h.uuid = getAmpUuid();
		}
		return h;
	}

	/**
	 * A copy of everything from the current position to the end.
	 */
	public byte[] getRemainingBytes() {
		byte[] b = new byte[buf.remaining()];
		buf.get(b);
		return b;
	}

	public int getTlvType() throws AmpParsingException {
		need(2);
		// Masking makes the value unsigned, so 0xFFFF reads as 65535 rather than -1.
		return buf.getShort() & 0xFFFF;
	}

	public int getTlvLength() throws AmpParsingException {
		need(2);
		return buf.getShort() & 0xFFFF;
	}

	public int remaining() {
		return buf.remaining();
	}

	public boolean hasRemaining() {
		return buf.hasRemaining();
	}

	/**
	 * Reads one nested TLV; an unknown sub-type code throws.
	 */
	public TlvElement getTlv() throws AmpParsingException {
		int type = getTlvType();
		int len = getTlvLength();
		// The length is checked before allocating, so a length running past the end fails as a
		// parsing error.
		need(len);
		byte[] value = new byte[len];
		buf.get(value);
		// The value bytes are already consumed when the sub-type lookup fails.
		return new TlvElement(TlvSubType.getEnumByValue(type), value);
	}

	/**
	 * Any byte left over fails, whatever its value.
	 */
	public void checkEnd() throws AmpParsingException {
		if (buf.hasRemaining()) {
			throw new AmpParsingException(String.format("%d unexpected bytes at the end", buf.remaining()));
		}
	}

	public byte getByte() throws AmpParsingException {
		need(1);
		return buf.get();
	}

	public short getShort() throws AmpParsingException {
		need(2);
		return buf.getShort();
	}

	public int getInt() throws AmpParsingException {
		need(4);
		return buf.getInt();
	}

	private long getLong() throws AmpParsingException {
		need(8);
		return buf.getLong();
	}

	/**
	 * A 1-byte length followed by that many bytes of UTF-8.
	 */
	public String getString() throws AmpParsingException {
		// The length ranges over 0..255, and 0 yields an empty string.
		int len = getByte() & 0xFF;
		need(len);
		byte[] b = new byte[len];
		buf.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	public AmpUuid getAmpUuid() throws AmpParsingException {
		need(AmpEngine.AMP_UUID_HDR_LEN);
		byte[] b = new byte[AmpEngine.AMP_UUID_HDR_LEN];
		buf.get(b);
		try {
			return new AmpUuid(b);
		} catch (AmpException e) {
			// The length is already ensured, so only AmpUuid's own check can fail here.
			throw new AmpParsingException(e.getMessage());
		}
	}

	/**
	 * A 2-byte id, then a value whose width comes from the id's type in id2Type. An id without a
	 * type cannot be skipped, so it fails the whole list.
	 */
	public AmpParameter getAmpParameter(Map<Integer, AmpParamType> id2Type) throws AmpParsingException {
		int id = getShort() & 0xFFFF;
		AmpParamType type = id2Type.get(id);
		if (type == null) {
			throw new AmpParsingException("No AMP type for parameter " + id);
		}
		Object value;
		switch (type) {
		case U8:
		case I8:
			// Signed and unsigned types share a read, so U8 255 comes back as Byte -1 and callers
			// mask it.
			value = getByte();
			break;
		case U16:
		case I16:
			value = getShort();
			break;
		case U32:
		case I32:
			value = getInt();
			break;
		case U64:
		case I64:
			value = getLong();
			break;
		case FLOAT:
			value = Float.intBitsToFloat(getInt());
			break;
		case DOUBLE:
			value = Double.longBitsToDouble(getLong());
			break;
		case BOOL:
			// Any non-zero byte reads as true.
			value = getByte() != 0;
			break;
		case STR:
			value = getString();
			break;
		default:
			throw new AmpParsingException("Unsupported AMP type " + type + " of parameter " + id);
		}
		return new AmpParameter(id, type, value);
	}
}
