/*
 * Wraps one block of package data as a PACKAGE_BLOCK TLV for sending.
 */
package com.aldero.protocol.amp.tlvs;

import com.aldero.protocol.amp.AmpBuildingException;
import com.aldero.protocol.amp.AmpDataBuilder;
import com.aldero.protocol.amp.tlv.AmpTlvBuildable;
import com.aldero.protocol.amp.tlv.TlvElement;
import com.aldero.protocol.amp.tlv.TlvSubType;

import java.util.Arrays;

public class PackageBlockTlv implements AmpTlvBuildable {

	/**
	 * Stored and returned as the caller's array, not a copy.
	 */
	private final byte[] blockData;

	public PackageBlockTlv(byte[] blockData) {
		this.blockData = blockData;
	}

	public byte[] getBlockData() {
		return blockData;
	}

	@Override
	public TlvElement buildTlv() throws AmpBuildingException {
		AmpDataBuilder builder = new AmpDataBuilder();
		// The encoding of the block inside the value is left to putByteArray of AmpDataBuilder.
		builder.putByteArray(blockData);
		return new TlvElement(TlvSubType.PACKAGE_BLOCK, builder.getBytes());
	}
	
	@Override
	public String toString() {
		// Lists every byte, so a large block gives a long log line.
		return String.format("PackageBlockTlv [blockData=%s]", Arrays.toString(blockData));
	}

}
