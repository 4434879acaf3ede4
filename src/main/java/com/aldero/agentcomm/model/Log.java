/*
 * Immutable log entry pairing a timestamp, a priority and a message; toString renders the time
 * through DateUtil.buildGmtDateString.
 */
package com.aldero.agentcomm.model;

import com.aldero.agentcomm.utils.DateUtil;

import java.util.Date;

public class Log {
	private final Date time;
	private final LogPriority priority;
	private final String msg;

	public Log(final Date time, final LogPriority prio, final String msg) {
		this.time = time;
		this.priority = prio;
		this.msg = msg;
	}

	public Date getTime() {
		return time;
	}

	public LogPriority getPriority() {
		return priority;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * @return True if all obligatory fields has any value.
	 */
	public boolean isValid() {
		// All three fields are required; an entry lacking any of them is invalid.
		return time != null && priority != null && msg != null;
	}

	@Override
	public String toString() {
		return "Log [time=" + DateUtil.buildGmtDateString(time) + ", priority=" + priority + ", msg=" + msg + "]";
	}

}
