/*
 * Maps case-insensitive package_type text to one of three package kinds, failing with the checked
 * PackageMetadataException on unknown names.
 */
package com.aldero.osgiagent.impl.upgrade;

public enum PackageType {
	OSGI_BUNDLE("osgi_bundle"),
	OTA("ota"),
	SHELL("shell");
	
	private String name;
	
	PackageType(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public static PackageType getByName(String name) throws PackageMetadataException {
		for (PackageType type : values()) {
			if (type.name.equalsIgnoreCase(name))
				return type;
		}
		throw new PackageMetadataException("Cannot get 'package type' by name: " + name);
	}

}
