package com.aldero.protocol.amp.model;

/**
 * Kind of file offered in a package delivery; the id is the byte sent in PACKAGE_INFO.
 */
public enum FileType {
	FULL_IMAGE((byte) 0);

	/**
	 * The id goes on the wire, not the ordinal, so constants can be reordered.
	 */
	private final byte id;

	private FileType(byte id) {
		this.id = id;
	}

	public byte getId() {
		return id;
	}
}
