/*
 * Contract for objects that encode themselves into a TlvElement, failing with
 * AmpBuildingException.
 */
package com.aldero.protocol.amp.tlv;

import com.aldero.protocol.amp.AmpBuildingException;

public interface AmpTlvBuildable {

	public TlvElement buildTlv() throws AmpBuildingException;

}
