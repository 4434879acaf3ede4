/*
 * Sends and receives AMP datagrams over one UDP socket, and keeps each unacknowledged CON message
 * in a fixed table of reusable slots until an ACK frees it or its timers give up. init must run
 * first: it stores the socket and builds NUM_Q queues of AMP_MAX_SESSIONS slot objects.
 * sendMessage builds the TLV payload, prefixes a clear header, and encrypts the payload. NON and
 * ACK messages are sent at once, while a CON is parked in a Tx CON slot with armed timers.
 * receiveMessage decrypts in place, and a matching ACK frees the parked CON. handleTimers resends
 * or drops parked messages, using the active_timers bitmask to skip queues with nothing pending.
 */
package com.aldero.protocol.amp;

import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmpEngine {

	private static final Logger log = LoggerFactory.getLogger(AmpEngine.class.getName());

	public static final byte	AMP_VERSION										= 4; 					// AMP version

	// Maximum Transmission Unit (MTU) is maximum packet size supported by the network
	public static final int		AMP_MTU											= 1500;
	public static final int		IPV6_HDR_LEN									= 40; 					// IPv6 header length
	public static final int		UDP_HDR_LEN										= 8;					// UDP header length
	public static final int		AMP_MSS											= 1500;
	public static final int		AMP_HDR_LEN										= 3; 					// AMP header length
	public static final int		AMP_UUID_HDR_LEN								= 6; 					// UUID length
	public static final int		AMP_SEGM_HDR_LEN								= 4; 					// Segment header length
	public static final int		AMP_SHA2_LEN									= 32; 					// SHA-2 length in bytes
	/**
	 * Worked values: 1500 - 3 - 6 = 1491 bytes of payload fit unsegmented, and a segment would
	 * carry 1491 - 4 = 1487.
	 */
	public static final int		MAX_NOT_SEG_PAYLOAD								= AMP_MSS - AMP_HDR_LEN - AMP_UUID_HDR_LEN;
	public static final int		MAX_SEG_PAYLOAD									= MAX_NOT_SEG_PAYLOAD - AMP_SEGM_HDR_LEN;

	// AMP default parameters
	public static final int		AMP_CON_RESP_TIMEOUT							= 5;
	public static final int		AMP_CON_MAX_RESP_TIMEOUT						= 30;
	public static final int		AMP_CON_MAX_RETRY								= 5;
	public static final int		AMP_CON_MSG_LIFETIME							= 45;
	/**
	 * Each flag equals 1 << its queue index (TX_CON_Q 0 → 0x01 … RX_ACK_Q 3 → 0x08); handleTimers
	 * builds its mask that way, so the flags and queue indices must stay in step.
	 */
	public static final int		AMP_TIMER_NONE									= 0x00;					// No timer active
	public static final int		AMP_TIMER_TX_CON								= 0x01;					// CON timer active in Tx queue
	public static final int		AMP_TIMER_TX_ACK								= 0x02;					// ACK timer active in Tx queue
	public static final int		AMP_TIMER_RX_CON								= 0x04;					// CON timer active in Rx queue
	public static final int		AMP_TIMER_RX_ACK								= 0x08;					// ACK timer active in Rx queue

	// Main AMP data structures declaration
	// List of last received messages for duplicates
	public static final int		AMP_LAST_RECV_MSG_LIST_SIZE						= 10;
	public static final int		AMP_LAST_RECV_MSG_LIST_AGING_TIME				= 30;

	// Messages queues
	public static final int		AMP_MAX_SESSIONS								= 50;

	// Message queues
	public static final int		TX_CON_Q										= 0;
	public static final int		TX_ACK_Q										= 1;
	public static final int		RX_CON_Q										= 2;
	public static final int		RX_ACK_Q										= 3;
	public static final int		NUM_Q											= 4;

	private DatagramSocket		socket;																// UDP socket

	void init(DatagramSocket socket) {
		this.socket = socket;
		// Calling init again replaces every slot, dropping any pending CON messages and their
		// timers.
		queue = new AmpFragMsg[NUM_Q][];

		for (int i = 0; i < NUM_Q; i++) {

			queue[i] = new AmpFragMsg[AMP_MAX_SESSIONS];
			for (int j = 0; j < AMP_MAX_SESSIONS; j++) {
				queue[i][j] = new AmpFragMsg();
			}
		}
	}

	protected long							txBytesCnt				= 0L;
	protected long			rxBytesCnt			= 0L;

	private AmpFragMsg[][]					queue					= null;		// Messages queue

	/**
	 * Bit q set means queue q may hold active slots; sendMessage sets bits, and handleTimers
	 * clears a bit only after a pass finds that queue empty.
	 */
	private byte							active_timers;
	

	/**
	 * Rounds up to whole bytes: 9 bits → 1 + 1 = 2 bytes, 16 bits → 2 bytes.
	 */
	public static int BITS_TO_BYTES(int x) {
		return ((x) / 8 + ((x) % 8 > 0 ? 1 : 0));
	}

	/**
	 * Bits are numbered most-significant first within each byte: n = 10 reads byte 1 with mask 1
	 * << 5 = 0x20. The result is that mask, not 1, so test for nonzero.
	 */
	public static int CHECK_BIT(byte[] bits, int n) {
		return bits[(n) >> 3] & (1 << ((8 - 1) - ((n) & 7)));
	}

	/**
	 * Uses the same MSB-first numbering as CHECK_BIT, so SET_BIT(b, 10) then CHECK_BIT(b, 10)
	 * returns 0x20.
	 */
	public static void SET_BIT(byte bits[], int n) {
		bits[(n) >> 3] |= (1 << ((8 - 1) - ((n) & 7)));
	}

	/**
	 * Does nothing unless debug logging is on. Otherwise it logs 16 bytes per row, with a decimal
	 * offset, hex grouped in eights, and letters or digits (others shown as '.').
	 */
	public static void logHexdump(String infoMsg, byte[] buffer, int length) {
		if (!log.isDebugEnabled()) {
			return;
		}

		int			i			= 0;
		int			j			= 0;
		int			ptr			= 0;
		StringBuilder	hex			= null;
		StringBuilder	chars		= null;
		String			addr		= null;
		int			destLen		= 0;

		if (infoMsg != null) {
			log.debug(infoMsg);
		}

		while (length > 0) {
			addr = String.format("[%04d]", i);
			hex = new StringBuilder(100);
			chars = new StringBuilder(100);
			for (j = 0; j < length && j < 16; j++) {
				char c = (char) buffer[ptr];
				chars.append(Character.isAlphabetic(c) || Character.isDigit(c) ? c : ".");
				// The char is cast back to byte, so %02x prints the original byte, e.g. 0xAB
				// prints as "ab", not a sign-extended value.
				hex.append(String.format("%02x ", (byte) c));
				if (j % 8 == 7) {
					hex.append("  ");
				}
				ptr++;
			}

			// A full row is 16 × 3 + 2 × 2 = 52 characters; padding short rows to 55 keeps the
			// character column aligned on the last line.
			if (hex.length() < 55) {
				destLen = 55 - hex.length();
				for (j = 0; j < destLen; j++) {
					hex.append(" ");
				}
			}
			if (chars.length() < 16) {
				destLen = 16 - chars.length();
				for (j = 0; j < destLen; j++) {
					chars.append(" ");
				}
			}

			log.debug("{}   {}   | {} |", addr, hex.toString(), chars.toString());

			length = length >= 16 ? length - 16 : 0;
			i += 16;
		}
	}

	/**
	 * txBytesCnt grows only after the socket accepts the packet; a failed send is logged and
	 * rethrown to the caller.
	 */
	private void send(byte data[], int dataLen, InetAddress addr, int port) throws IOException {

		DatagramPacket sendPacket = new DatagramPacket(data, dataLen, addr, port);
		try {
			this.socket.send(sendPacket);
			txBytesCnt += dataLen;
			logHexdump("buffer sent:", data, dataLen);
		}
		catch (IOException e) {
			log.debug("Cannot send AMP data:", e);
			throw e;
		}
	}

	private void send(byte data[], InetAddress addr, int port) throws IOException {
		send(data, data.length, addr, port);
	}

	/**
	 * msg_len was set from the whole stored buffer in takeSlot, so resends replay exactly the
	 * bytes first sent.
	 */
	protected void send(AmpFragMsg msg) throws IOException {
		send(msg.msg, msg.msg_len, msg.addr, msg.port);
	}

	/**
	 * Returns the lowest active slot with that session id, or -1. sendMessage does not refuse a
	 * repeated id, so with duplicates the lowest index wins.
	 */
	private int findSession(AmpFragMsg msg_queue[], byte session_id) {
		int i;

		for (i = 0; i < AMP_MAX_SESSIONS; i++) {
			if ((msg_queue[i].active) && (msg_queue[i].session_id == session_id)) {
				return (i);
			}
		}
		return (-1);
	}

	/**
	 * Lowest inactive index, or -1 when all AMP_MAX_SESSIONS (50) slots are busy.
	 */
	private int findFreeSlot(AmpFragMsg msg_queue[]) {
		int i;

		for (i = 0; i < AMP_MAX_SESSIONS; i++) {
			if (!msg_queue[i].active) {
				return (i);
			}
		}
		return (-1);
	}

	/**
	 * Overwrites every tracked field of a reused slot and clears its SACK bitmap. The timers are
	 * only initialised here; sendMessage restarts them afterwards. The msg array is kept by
	 * reference.
	 */
	private void takeSlot(AmpFragMsg q, byte session_id, boolean is_segmented, int n_segments, int segm_size, TlvType mainTlv,
			byte msg[], int payload_offs, byte opt_bits, AmpUuid uuid, InetAddress addr, int port) {

		log.debug("amp_take_slot(sid:{}, segmented:{}, segments:{})", session_id, is_segmented, n_segments);

		q.active = true;
		q.session_id = session_id;
		q.opt_bits = opt_bits;
		q.segmented = is_segmented;
		q.all_acked = false;
		q.sack_len = (byte) n_segments;
		Arrays.fill(q.SACK_bmp, (byte) 0);
		q.segm_size = segm_size;
		q.mainTlv = mainTlv;
		q.msg = msg;
		q.msg_len = msg.length;
		q.payload_offs = payload_offs;
		q.uuid = uuid;
		q.addr = addr;
		q.port = port;

		q.CON_lifetime_timer.initTimer("CON_lifetime", 1, AMP_CON_MSG_LIFETIME, 0);
		q.CON_resp_timer.initTimer("CON_resp", AMP_CON_MAX_RETRY, AMP_CON_RESP_TIMEOUT, AMP_CON_MAX_RESP_TIMEOUT);
	}

	/**
	 * Only active and msg are reset; other fields stay stale until the next takeSlot overwrites
	 * them.
	 */
	private void freeSlot(AmpFragMsg msg) {
		log.debug("amp_free_slot(sid:{})", msg.session_id);

		msg.msg = null;
		msg.active = false;
	}

	/**
	 * A false result makes receiveMessage drop the ACK instead of returning it.
	 */
	private boolean removeCONForACK(byte session_id) {
		int slot = findSession(queue[TX_CON_Q], session_id);
		if (slot == -1) {
			log.debug("Cannot find CON for received ACK in Tx queue (sid:{})", session_id);
			return false;
		}
		log.debug("Received ACK for CON, removing CON (sid:{})", session_id);
		freeSlot(queue[TX_CON_Q][slot]);
		return true;
	}

	public void sendMessage(AmpMsg msg) throws IOException {

		log.debug("TX: {}", msg);

		int slot;
		AmpMsgType msg_type = msg.type.getAmpMsgType();

		byte[] payload = msg.buildPayload();
		int payload_len = payload.length;

		int msg_len = payload_len + AMP_HDR_LEN + AMP_UUID_HDR_LEN;
		int payload_offs = AMP_HDR_LEN + AMP_UUID_HDR_LEN;

		// The limit applies to the plaintext payload; for example, 1492 bytes is dropped with only
		// a debug log and no exception.
		if (payload_len > MAX_NOT_SEG_PAYLOAD) {
			log.debug("Segmentation not supported - discard");
			return;
		}

		AmpDataBuilder b = new AmpDataBuilder();

		AmpHeaderData ampHdr = new AmpHeaderData(AMP_VERSION, msg_type, msg.sessionId, false, false, msg.uuid);

		b.putAmpHeader(ampHdr);

		// Only the payload is encrypted; the header stays readable because receiveMessage parses
		// it before decrypting.
		byte[] encryptedPayload = AmpEncryption.encrypt(payload, 0, payload_len);
		b.putByteArray(encryptedPayload);

		byte[] builtBuffer = b.getBytes();
		logHexdump("message after encryption:", builtBuffer, builtBuffer.length);
		// NON and ACK are sent once and not stored, so they are never retransmitted.
		if ((msg_type == AmpMsgType.NON) || (msg_type == AmpMsgType.ACK)) {
			log.debug("Sending {}, sid:{}", (msg_type == AmpMsgType.NON ? "NON" : "ACK"), msg.sessionId);
			send(builtBuffer, msg.addr, msg.port);
		}
		else { /* CON */

			// With all 50 Tx CON slots busy, the CON is dropped without an error to the caller.
			slot = findFreeSlot(queue[TX_CON_Q]);
			if (slot == -1) {
				log.debug("No free slot in Tx queue for handling CON message - discard");
				return;
			}

			AmpFragMsg msgSlot = queue[TX_CON_Q][slot];
			takeSlot(msgSlot, msg.sessionId, false, 1, MAX_SEG_PAYLOAD, msg.type, builtBuffer, payload_offs, (byte) 0, msg.uuid,
					msg.addr, msg.port);

			log.debug("new Tx message:");
			msgSlot.printMsg();
			msgSlot.CON_lifetime_timer.restartTimer();
			msgSlot.CON_resp_timer.restartTimer();
			// Only NON, CON and ACK exist and the first two are handled above, so this branch
			// always sets AMP_TIMER_TX_CON.
			active_timers |= (msg_type == AmpMsgType.CON ? AMP_TIMER_TX_CON : AMP_TIMER_TX_ACK);

			log.debug("Sending CON, sid:{}", msg.sessionId);
			// The slot is taken and timers started before sending, so if this send throws, the
			// slot stays active and handleTimers will retry it.
			send(msgSlot);
		}
	}

	/**
	 * Returns null for any discarded datagram. Parse failures from the header or payload reach the
	 * caller as AmpParsingException.
	 */
	public AmpMsg receiveMessage(byte[] buffer, InetAddress addr, int port) throws AmpParsingException {

		int bufferLen = buffer.length;
		int bufferPos = 0;
		
		AmpDataParser parser = new AmpDataParser(buffer);
		AmpHeaderData ampHdr = parser.getAmpHeader();

		// Evaluates to 3 + 6 = 9 for every message that passes the next check, since a UUID is
		// required.
		bufferPos += (AMP_HDR_LEN + (ampHdr.hasUuid ? AMP_UUID_HDR_LEN : 0));

		log.debug("amp_receive_message - len:{}, deliv_method:{}", bufferLen, (ampHdr.hasGroups ? "GDM" : "UDM"));

		// Only version 4, unsegmented, groupless messages carrying a UUID get past this point.
		if ((ampHdr.ampVersion != AMP_VERSION) || (ampHdr.isSegmented) || (ampHdr.hasGroups) || (!ampHdr.hasUuid)) {
			log.debug("Message error (wrong version, segmented, has groups or no UUID) - discard");
			return null;
		}

		// The fixed 9-byte offset equals bufferPos here. The bytes after it must be a whole number
		// of cipher blocks before decryption is tried.
		if ((buffer.length - AMP_HDR_LEN - AMP_UUID_HDR_LEN) % AmpEncryption.BLOCK_LEN > 0) {
			log.debug("Encrypted message has wrong payload - discard");
			return null;
		}

		byte[] decrBuff = AmpEncryption.decrypt(Arrays.copyOfRange(buffer, bufferPos, bufferLen));
		// Overwrites the ciphertext in buffer with plaintext after the header; the hexdump below
		// shows the result.
		System.arraycopy(decrBuff, 0, buffer, bufferPos, bufferLen - bufferPos);

		logHexdump("message after decryption:", buffer, bufferLen);

		// A NON is returned straight away; nothing here checks for duplicates or replies.
		if (ampHdr.msgType == AmpMsgType.NON) {
			if (ampHdr.isSegmented) {
				log.debug("Received segmented NON message - discard");
				return null;
			}
			else {
				log.debug("Received not segmented NON (sid:{})", ampHdr.sessionId);
				byte[] payload = parser.getRemainingBytes();
				return AmpMsg.parseFromBytes(payload, ampHdr.uuid, ampHdr.sessionId, addr, port);
			}
		}
		else if (ampHdr.msgType == AmpMsgType.ACK) {
			// An ACK frees its parked CON first; an ACK that matches no parked CON is dropped.
			if (!removeCONForACK(ampHdr.sessionId)) {
				/* CON for which ACK is received not present in Tx queue */
				return null;
			}
		}

		// Reached by CON and matched ACK. Nothing here sends an ACK for a received CON.
		log.debug("Received not segmented {} (sid:{})", ampHdr.msgType, ampHdr.sessionId);
		byte[] payload = parser.getRemainingBytes();
		return AmpMsg.parseFromBytes(payload, ampHdr.uuid, ampHdr.sessionId, addr, port);
	}

	private void printMsg(AmpFragMsg msg) {
		log.debug("msg: sid={}, segmented={}, segments={}, all_acked={}, segm_size={}, msg_len={}, payload_offs={}", msg.session_id,
				msg.segmented, msg.sack_len, msg.all_acked, msg.segm_size, msg.msg_len, msg.payload_offs);
	}

	/**
	 * A lifetime expiry (AMP_TMR_EXPIRED) frees the slot before the response timer is checked. A
	 * response result of AMP_TMR_NEXT_RETRY means resend and keep waiting; AMP_TMR_EXPIRED means
	 * give up and free the slot.
	 */
	private void handleMsgTimers(AmpFragMsg msg) {
		// MESSAGE LIFETIME
		int res = msg.CON_lifetime_timer.checkTimer();
		// Lifetime is checked first, so an expired lifetime frees the slot even when a resend is
		// due.
		if (res == AmpTimer.AMP_TMR_EXPIRED) {
			log.debug("Message not delivered, CON lifetime timer expired (sid:{})", msg.session_id);
			freeSlot(msg); /* MESSAGE NOT DELIVERED */
			return;
		}

		// CON RESPONSE
		res = msg.CON_resp_timer.checkTimer();
		if (res == AmpTimer.AMP_TMR_NEXT_RETRY) {
			try {
				log.debug("Re-sending not segmented message (sid:{})", msg.session_id);
				send(msg);
			} catch (IOException e) {
				// ignored; the response timer keeps running
			}
			// Runs whether or not the resend threw, so a send failure does not halt the retry
			// sequence.
			msg.CON_resp_timer.continueTimer();
		}
		else if (res == AmpTimer.AMP_TMR_EXPIRED) {
			log.debug("Message not delivered, CON response timer expired (sid:{})", msg.session_id);
			freeSlot(msg); /* MESSAGE NOT DELIVERED */
			return;
		}
	}

	private void printTimerState(AmpFragMsg msg, String name) {

		// The header line appears if any of the four timers has a nonzero retry, but only the two
		// CON timers are detailed.
		if ((msg.CON_lifetime_timer.retry != 0) || (msg.CON_resp_timer.retry != 0) || (msg.segm_lifetime_timer.retry != 0)
				|| (msg.sack_timer.retry != 0)) {
			log.debug("timer {}, sid:{}", name, msg.session_id);
		}

		if ((msg.CON_lifetime_timer.retry != 0)) {
			log.debug("  CON lt:  retry={}/{}, value={}/{}, max={}",
					msg.CON_lifetime_timer.retry, msg.CON_lifetime_timer.max_retry, msg.CON_lifetime_timer.timer,
					msg.CON_lifetime_timer.timeout, msg.CON_lifetime_timer.max_timeout);
		}

		if ((msg.CON_resp_timer.retry != 0)) {
			log.debug("CON resp:  retry={}/{}, value={}/{}, max={}",
					msg.CON_resp_timer.retry, msg.CON_resp_timer.max_retry, msg.CON_resp_timer.timer,
					msg.CON_resp_timer.timeout, msg.CON_resp_timer.max_timeout);
		}
	}

	public void handleTimers() {

		String q_names[] = { "Tx CON", "Tx ACK", "Rx CON", "Rx ACK" };

		if (active_timers == AMP_TIMER_NONE)
			return;

		for (int q = 0; q < NUM_Q; q++) {
			byte mask = (byte) (1 << q);

			// Skips queues whose flag is clear, so RX queues are scanned only if something sets
			// their bits.
			if ((active_timers & mask) != mask)
				continue;

			boolean any_active = false;
			for (int slot = 0; slot < AMP_MAX_SESSIONS; slot++) {

				if (!queue[q][slot].active)
					continue;

				printTimerState(queue[q][slot], q_names[q]);
				// handleMsgTimers may free this slot, yet it still counts as active for this pass.
				// The queue's bit is therefore cleared on the next pass, not this one.
				handleMsgTimers(queue[q][slot]);
				any_active = true;
			}

			if (!any_active) {
				// Once cleared, the queue is not scanned again until sendMessage sets its bit.
				active_timers &= ~mask; /* Disable active timer */
			}
		}
	}
}
