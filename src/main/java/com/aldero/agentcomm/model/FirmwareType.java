package com.aldero.agentcomm.model;

/**
 * Type of firmware in {@link FirmwareInfo} according to the
 * Agent Communication specification.<br>
 * <br>
 * <i>(toString gives the String representation, like "active")</i>
 */
public enum FirmwareType {
	/**
	 * Firmware type names are in lower case.
	 */
	ACTIVE("active"), RUNNING("running"), STANDBY("standby");
	
	private String name;
	
	FirmwareType(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
