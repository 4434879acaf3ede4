/*
 * Holds one AMP message: a top-level TLV type, its child TLV elements, and the peer's UUID,
 * session id, address and port. parseFromBytes reads the outer type and length, then child TLVs
 * until exactly that length is consumed. buildPayload reverses this, serialising the children and
 * wrapping them in a TLV of the message type.
 */
package com.aldero.protocol.amp;

import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvType;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmpMsg {

	private static final Logger log = LoggerFactory.getLogger(AmpMsg.class.getName());
	
	public TlvType type;
	public List<TlvElement> tlvs;
	public AmpUuid uuid;
	public byte sessionId;
	public InetAddress addr;
	public int port;

	public AmpMsg(TlvType type, List<TlvElement> tlvs, AmpUuid uuid, byte sessionId, InetAddress addr, int port) {
		this.type = type;
		this.tlvs = tlvs;
		this.uuid = uuid;
		this.sessionId = sessionId;
		this.addr = addr;
		this.port = port;
	}

	/**
	 * Returns true or throws; it never returns false.
	 */
	public boolean checkMsgType(TlvType expType) throws AmpParsingException {
		if (expType != type) {
			throw new AmpParsingException(String.format("Invalid msg type, actual=%s expected=%s", type, expType));
		}
		return true;
	}

	public static AmpMsg parseFromBytes(byte[] data, AmpUuid uuid, byte sessionId, InetAddress addr, int port) throws AmpParsingException {
		AmpDataParser p = new AmpDataParser(data);

		// get type
		TlvType type = TlvType.getEnumByValue(p.getTlvType());

		// get length of data
		int tlvLength = p.getTlvLength();

		int origRemaining = p.remaining();

		List<TlvElement> tlvs = new LinkedList<>();

		// Stops once at least tlvLength bytes are consumed; a child that overruns the boundary is
		// caught by the check below.
		while (origRemaining - p.remaining() < tlvLength) {
			tlvs.add(p.getTlv());
		}

		// Example: with tlvLength 10 and children consuming 12 bytes, 2 are missing from remaining
		// and this throws. Bytes after the outer TLV are left unread and allowed.
		if (origRemaining - tlvLength != p.remaining()) {
			throw new AmpParsingException(String.format("Invalid number of remaining bytes (%d vs %d)", origRemaining - tlvLength, p.remaining()));
		}
		
		return new AmpMsg(type, tlvs, uuid, sessionId, addr, port);
	}

	public byte[] buildPayload() {
		// get data bytes (tlv elements)
		byte[] value = buildValueData();
		//get tlv of main type and this data
		AmpDataBuilder b = new AmpDataBuilder();
		b.putTlv(type.getValue(), value);
		return b.getBytes();
	}
	
	private byte[] buildValueData() {
		// All children together must fit in AMP_MTU (1500) bytes, or put throws
		// BufferOverflowException.
		ByteBuffer bb = ByteBuffer.allocate(AmpEngine.AMP_MTU);
		bb.order(ByteOrder.BIG_ENDIAN);
		for (TlvElement t: tlvs) {
			//get tlv bytes and put 
			bb.put(t.buildDataBytes());
		}
		// flip sets the limit to the bytes written, so buff holds exactly the serialised children.
		bb.flip();
		byte[] buff = new byte[bb.limit()];
		bb.get(buff);
		return buff;
	}

	@Override
	public String toString() {
		return String.format("AmpMsg [type=%s, tlvs=%s, uuid=%s, sessionId=%s, addr=%s, port=%s]",
				type, tlvs, uuid, sessionId, addr, port);
	}

	
}
