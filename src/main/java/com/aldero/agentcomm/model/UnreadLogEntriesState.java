package com.aldero.agentcomm.model;

/**
 * Whether a device holds log entries not yet read, as reported in the sync status message;
 * toString gives the lower-case text form, like "none".
 */
public enum UnreadLogEntriesState {
	NONE("none"),
	PRESENT("present");

	private String name;

	UnreadLogEntriesState(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Returns the text field, so toString differs from name(): NONE gives "none".
		return name;
	}
}
