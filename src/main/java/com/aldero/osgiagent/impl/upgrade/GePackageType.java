/*
 * Maps case-insensitive text names to four package kinds; getByName returns the first constant
 * whose name matches.
 */
package com.aldero.osgiagent.impl.upgrade;

import java.io.Serializable;

public enum GePackageType implements Serializable {
	CONFIG("config"),
	APP("app"),
	SYSTEM("system"),
	WATCHDOG("watchdog");
	
	private String name;
	
	GePackageType(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public static GePackageType getByName(String name) throws IllegalArgumentException {
		for (GePackageType type : values()) {
			if (type.name.equalsIgnoreCase(name))
				return type;
		}
		// A null name also ends here, because equalsIgnoreCase returns false for null.
		throw new IllegalArgumentException("Cannot get 'GePackageType' by name: " + name);
	}

}
