package com.aldero.agentcomm.model;

/**
 * Flag of a connection attribute in the Agent Communication specification.<br>
 * <br>
 * <i>(toString gives the flag's string representation)</i>
 */
public enum ConnectionFlag {
	/**
	 * NONE maps to an empty string, so a flag of NONE adds no text to its attribute.
	 */
	NONE(""),
	ADD("A"),
	DEL("D");
	private String name;
	
	ConnectionFlag(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
