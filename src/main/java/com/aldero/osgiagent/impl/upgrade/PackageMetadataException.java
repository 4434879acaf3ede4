/*
 * Checked exception for metadata that cannot be read or is invalid.
 */
package com.aldero.osgiagent.impl.upgrade;

public class PackageMetadataException extends Exception {
	
	public PackageMetadataException() {
		super();
	}
	
	public PackageMetadataException(String msg) {
		super(msg);
	}
}
