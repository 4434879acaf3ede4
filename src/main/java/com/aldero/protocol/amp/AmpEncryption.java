package com.aldero.protocol.amp;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 over whole 16-byte blocks, with no IV on the wire (ECB). The key is shared with the
 * devices. A Cipher is created per call, so the methods are thread-safe.
 */
public class AmpEncryption {

	public static final int		BLOCK_LEN	= 16;

	// 16 bytes: AES-128
	private static final byte[]	KEY			= "Aldero-AMP-key-1".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Zero-pads data[off, off+len) to whole blocks, so 20 bytes give 32.
	 */
	public static byte[] encrypt(byte[] data, int off, int len) {
		// This rounds up to a whole block: 20 gives (20+15)/16*16 = 32, 16 stays 16 and 0 gives 0.
		int padded = (len + BLOCK_LEN - 1) / BLOCK_LEN * BLOCK_LEN;
		// copyOf fills the tail with zeros, and the caller's array is left untouched.
		return run(Cipher.ENCRYPT_MODE, Arrays.copyOf(Arrays.copyOfRange(data, off, off + len), padded));
	}

	/**
	 * Returns as many bytes as given (padding is not stripped); the length must be whole blocks.
	 */
	public static byte[] decrypt(byte[] data) {
		// With NoPadding, a length that is not a multiple of 16 fails in doFinal and surfaces as
		// IllegalStateException.
		return run(Cipher.DECRYPT_MODE, data);
	}

	private static byte[] run(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AMP cipher failed", e);
		}
	}
}
