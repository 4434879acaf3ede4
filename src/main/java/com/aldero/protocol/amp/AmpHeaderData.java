/*
 * Holds the fields of an AMP header; AmpEngine builds one to send and reads one back from the
 * parser on receipt.
 */
package com.aldero.protocol.amp;

import com.aldero.protocol.amp.model.AmpUuid;

public class AmpHeaderData {

	public byte		ampVersion;
	public AmpMsgType	msgType;
	public byte		sessionId;
	boolean			hasUuid;
	public boolean	isSegmented;
	boolean			isEncrypted;
	public boolean	hasGroups;
	boolean			isSigned;
	public AmpUuid	uuid;
	public byte		optBits;

	public AmpHeaderData() {

	}

	/**
	 * hasUuid, isEncrypted, isSigned and optBits keep their defaults (false, 0) here.
	 */
	public AmpHeaderData(byte ampVersion, AmpMsgType msgType, byte sessionId, boolean isSegmented, boolean hasGroups, AmpUuid uuid) {
		this.ampVersion = ampVersion;
		this.msgType = msgType;
		this.sessionId = sessionId;
		this.isSegmented = isSegmented;
		this.hasGroups = hasGroups;
		this.uuid = uuid;
	}
}
