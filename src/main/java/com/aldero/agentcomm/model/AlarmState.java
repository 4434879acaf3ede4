/*
 * Alarm states whose toString gives the lowercase form, "clear" or "set".
 */
package com.aldero.agentcomm.model;

public enum AlarmState {
	CLEAR("clear"), SET("set");
	
	private String name;
	
	AlarmState(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
