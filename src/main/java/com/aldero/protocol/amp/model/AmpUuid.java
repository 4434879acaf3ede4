package com.aldero.protocol.amp.model;

import com.aldero.protocol.amp.AmpEngine;
import com.aldero.protocol.amp.AmpException;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * The 6-byte device UUID carried in every AMP header. Equal by content, so it can key maps.
 */
public final class AmpUuid {

	private final byte[] uuid;

	public AmpUuid(byte[] uuid) throws AmpException {
		if (uuid == null || uuid.length != AmpEngine.AMP_UUID_HDR_LEN) {
			throw new AmpException("UUID must have " + AmpEngine.AMP_UUID_HDR_LEN + " bytes");
		}
		// Copying in and out keeps the bytes behind hashCode from changing while the UUID keys a
		// map.
		this.uuid = uuid.clone();
	}

	public byte[] getBytes() {
		return uuid.clone();
	}

	/**
	 * 12 upper-case hex digits, e.g. 000000000001.
	 */
	public String getUuidHexString() {
		return HexFormat.of().withUpperCase().formatHex(uuid);
	}

	public boolean isZeros() {
		for (byte b : uuid) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false.
		return (o instanceof AmpUuid) && Arrays.equals(uuid, ((AmpUuid) o).uuid);
	}

	@Override
	public int hashCode() {
		// This is consistent with equals, since both use the array content.
		return Arrays.hashCode(uuid);
	}

	@Override
	public String toString() {
		return getUuidHexString();
	}
}
