package com.aldero.protocol.amp;

import com.aldero.protocol.amp.model.AmpUuid;
import com.aldero.protocol.amp.tlv.TlvType;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue slot for one AMP message. Instances are allocated once and reused while active toggles.
 */
public class AmpFragMsg {

	private static final Logger log = LoggerFactory.getLogger(AmpFragMsg.class.getName());

	public static final int	MAX_SACK_LEN				= 8;

	boolean							active;					// true if message is active in message queue
	byte							session_id;				// Session Id
	byte							opt_bits;				// Optional bits

	// Segmentation and fragmentation handling
	boolean							segmented;				// true if this message is segmented
	boolean							all_acked;				// true if all segments are Acked
	byte							sack_len;				// Number of segments tracked in the SACK bitmap
	/**
	 * Eight bytes, which tracks at most 64 segments.
	 */
	byte[]							SACK_bmp	= null;		// SACK bitmap (All bits set to 0 mean that none received)
	int								segm_size;				// Max segment size

	// Message data and specs
	TlvType							mainTlv;
	byte[]							msg;					// Buffer containing the message
	int								msg_len;				// Message length
	int								payload_offs;			// Offset of main message inside the fragment
	AmpTimer						CON_lifetime_timer;		// CON lifetime timer
	AmpTimer						CON_resp_timer;			// CON response timer
	AmpTimer						segm_lifetime_timer;	// Segmentation lifetime timer

	AmpTimer						sack_timer;				// Timer for re-sending of SACK, avoiding SACK flooding
	/**
	 * Sender on receive and destination on send.
	 */
	public AmpUuid					uuid;					// UUID of the sender or of the destination, depending on Tx or Rx
	public InetAddress				addr;					// IP address of sender or of destination, depending on Tx or Rx
	public int						port;					// Port number of sender or of destination, depending on Tx or Rx

	public AmpFragMsg() {
		active = false;
		session_id = 0;
		opt_bits = 0;
		segmented = false;
		all_acked = false;
		sack_len = 0;
		SACK_bmp = new byte[MAX_SACK_LEN];
		segm_size = 0;
		msg = null;
		msg_len = 0;
		payload_offs = 0;
		CON_lifetime_timer = new AmpTimer();
		CON_resp_timer = new AmpTimer();
		segm_lifetime_timer = new AmpTimer();
		sack_timer = new AmpTimer();
		uuid = null;
	}

	public void printMsg() {
		log.debug("msg: sid={}, segmented={}, segments={}, all_acked={}, segm_size={}, msg_len={}, payload_offs={}",
				session_id, segmented, sack_len, all_acked, segm_size, msg_len, payload_offs);
	}

}
