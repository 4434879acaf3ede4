package com.aldero.agentcomm.model;

/**
 * Notification in the agent data model; only the id is required, and the message is optional.
 */
public class Notification {
	private final String id;
	private final String msg;
	
	public Notification(final String id) {
		this(id, null);
	}

	public Notification(final String id, final String msg) {
		this.id = id;
		this.msg = msg;
	}
	
	public String getId() {
		return id;
	}
	public String getMsg() {
		return msg;
	}

	/**
	 * Does the notification have message present?
	 */
	public boolean isMsg() {
		return msg != null;
	}
	
	/**
	 * @return True if all obligatory fields has any value.
	 */
	public boolean isValid() {
		return id != null;
	}

	@Override
	public String toString() {
		return "Notification [id=" + id + ", msg=" + msg + "]";
	}
}
