/*
 * Implemented by types that produce an AmpMsg for a given peer and session.
 */
package com.aldero.protocol.amp;

import com.aldero.protocol.amp.model.AmpUuid;

import java.net.InetAddress;

public interface AmpMsgBuildable {

	public AmpMsg buildAmpMsg(AmpUuid uuid, byte sessionId, InetAddress addr, int port) throws AmpBuildingException;
	
}
