/*
 * Immutable report of an upgrade task: its status, the id of the assignment it answers and an
 * error message.
 */
package com.aldero.agentcomm.model;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeStatusInfo implements Serializable {
	private static Logger log = LoggerFactory.getLogger(UpgradeStatusInfo.class.getName());
	
	private final UpgradeStatus status;
	/** id of received upgrade assignment */
	private final int assignmentId;
	/** error message of the task */
	private final String errorMsg;
	
	/**
	 * errMsg is stored as given and may be null; nothing here ties it to the ERROR status.
	 */
	public UpgradeStatusInfo(UpgradeStatus status, int id, String errMsg) {
		this.status = status;
		this.assignmentId = id; 
		this.errorMsg = errMsg;
	}
	public UpgradeStatus getStatus() {
		return status;
	}
	public int getAssignmentId() {
		return assignmentId;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	@Override
	public String toString() {
		return "UpgradeStatusInfo [status=" + status + ", assignmentId="
				+ assignmentId + ", errorMsg=" + errorMsg + "]";
	}
}
