/*
 * Reports the state of a device upgrade. The server's details supply an assignment ID, and
 * executeTask reads the device's current upgrade status through the agent's DDL and compares the
 * two IDs. The result body turns the status into a readable message under
 * {"result":{"message":...}}. Parsing alone sets assignmentId and execution alone sets
 * upgradeStatusInfo, so parsing must come first and building the result needs executeTask to have
 * run.
 */
package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.UpgradeStatusInfo;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskType;

import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of get_upgrade_details task.
 * 
 */
public class TaskCommandGetUpgradeDetails extends TaskCommand {

	/** Task type classification. */
	private static final TaskType TASK_TYPE = TaskType.GET_UPGRADE_DETAILS;
	
	/** Logger. */
	private static final Logger log = LoggerFactory.getLogger(TaskCommandGetUpgradeDetails.class.getName());
	
	/** Upgrade assignment ID received from the server. */
	private int assignmentId;

	/** Status of upgrade of the device. */
	private UpgradeStatusInfo upgradeStatusInfo;
	

	/**
	 * Creates a new task.
	 * @param taskId Task ID
	 * @param agent Agent instance.
	 */
	public TaskCommandGetUpgradeDetails(TaskId taskId, Agent agent) throws AgentException {
		super(TASK_TYPE, taskId, agent);
	}
	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#executeTask()
	 */
	public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
		
		upgradeStatusInfo = agent.getDDL().getUpgradeStatus(taskId.getDeviceId());
		
		// check if this assignment_id is equal to one obtained from device
		if(upgradeStatusInfo.getAssignmentId() != assignmentId) {
			// A mismatch is only logged. The status is still reported exactly as the device
			// returned it, even when it belongs to another assignment.
			log.debug("Assignment ID from the server ({}) <> Assignment ID from current status ({})", assignmentId, upgradeStatusInfo.getAssignmentId());
		}
	}

	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#parseTaskDetailsResponseMsg(com.aldero.agentcomm.AgentResponse)
	 */
	public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
		
		// extract assignment id from JSON
		String json = resp.getContent();
		try {
			JSONTokener tokener = new JSONTokener(json);
			JSONObject obj = new JSONObject(tokener);
			// getInt requires the key, so an absent or non-numeric assignment_id throws
			// JSONException, which is reported as a malformed message.
			assignmentId = obj.getInt("assignment_id");
		} catch (JSONException e) {
			throw new AgentMalformedMsgException("Cannot get assingment_id from JSON: " + e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#buildTaskResultsRequestMsgContent()
	*/
	public String buildTaskResultsRequestMsgContent() throws AgentException {
		// This empty default survives only for ERROR without error text, which then yields
		// "message":"".
		String message = "";
		switch(upgradeStatusInfo.getStatus()) {
		case NONE:
			message = "no upgrade performed";
			break;
		case IN_PROGRESS:
			message = "upgrade in progress";
			break;
		case OK:
			message = "upgrade performed successfully";
			break;
		case ERROR:
			// For ERROR, the device's own error text becomes the message.
			if(upgradeStatusInfo.getErrorMsg() != null) {
				message = upgradeStatusInfo.getErrorMsg();
			}
			break;
		}
		JSONObject mainObj = new JSONObject();
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put("message", message);
			mainObj.put("result", msgObj);
		} catch(JSONException e) {}
		return mainObj.toString();
	}

	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#parseTaskResultsResponseMsg(com.aldero.agentcomm.AgentResponse)
	 */
	public void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
	}
}
