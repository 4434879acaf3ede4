/*
 * Holds one alarm as an immutable value: an identifier, a set or clear state, a change count and
 * an optional message. The shorter constructors all delegate to the four-argument one, filling a
 * missing count with 0 and a missing message with null, so isMsg reports false for them.
 */
package com.aldero.agentcomm.model;

public class Alarm {
	private final String id;
	private final AlarmState state;
	private final int changeCount;
	private final String msg;
	
	public Alarm(String id, AlarmState state) {
		this(id, state, 0, null);
	}
	
	public Alarm(String id, AlarmState state, int count) {
		this(id, state, count, null);
	}
	
	public Alarm(String id, AlarmState state, String msg) {
		this(id, state, 0, msg);
	}
	
	public Alarm(String id, AlarmState state, int count, String msg) {
		this.id = id;
		this.state = state;
		this.changeCount = count;
		this.msg = msg;
	}

	public String getId() {
		return id;
	}

	public AlarmState getState() {
		return state;
	}

	public int getChangeCount() {
		return changeCount;
	}

	public String getMsg() {
		return msg;
	}
	
	/**
	 * Does the alarm have message present?
	 */
	public boolean isMsg() {
		return msg != null;
	}
	
	/**
	 * @return True if all obligatory fields has any value.
	 */
	public boolean isValid() {
		// The change count and message are optional, so only id and state are checked.
		return id != null && state != null;
	}

	@Override
	public String toString() {
		return "Alarm [id=" + id + ", state=" + state + ", changeCount=" + changeCount + ", msg=" + msg + "]";
	}
}
