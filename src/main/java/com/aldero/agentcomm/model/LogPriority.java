package com.aldero.agentcomm.model;

/**
 * Priority of a {@link Log} entry, syslog-like: a lower value is more severe, and DEBUG, the
 * highest, covers every entry. toString gives the lower-case text form, like "debug".
 */
public enum LogPriority {
	EMERGENCY("emergency", 0),
	ALERT("alert", 1),
	CRITICAL("critical", 2),
	ERROR("error", 3),
	WARNING("warning", 4),
	NOTICE("notice", 5),
	INFO("info", 6),
	DEBUG("debug", 7);

	private String name;
	private int value;

	LogPriority(String name, int value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Values follow declaration order, 0 for EMERGENCY to 7 for DEBUG, so value and ordinal agree.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Matches the lower-case text form, like "debug"; an unknown name or null throws
	 * IllegalArgumentException.
	 */
	public static LogPriority getEnumByName(String name) {
		for (LogPriority v : LogPriority.values()) {
			// Compares the lower-case field, not Enum.name(): "DEBUG" does not match.
			if (v.name.equals(name))
				return v;
		}
		throw new IllegalArgumentException("Unknown log priority: " + name);
	}

	@Override
	public String toString() {
		return name;
	}
}
