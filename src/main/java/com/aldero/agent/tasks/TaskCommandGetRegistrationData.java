/*
 * Reports the device's network interfaces. executeTask asks the agent's DDL for them, treating an
 * unimplemented query as an empty list. The result body nests them as
 * {"result":{"ifaces":[{"name":...,"iface_addr":...}]}}. The task reads nothing from the server's
 * details, so ifaces is set only by executeTask, which must run before the result is built or the
 * loop over ifaces fails on null.
 */
package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.Interface;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskType;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of get_registration_data task.
 * 
 */
public class TaskCommandGetRegistrationData extends TaskCommand {

	/** Task type classification. */
	private static final TaskType TASK_TYPE = TaskType.GET_REGISTRATION_DATA;
	
	/** Logger. */
	private static final Logger log = LoggerFactory.getLogger(TaskCommandGetRegistrationData.class.getName());
	
	/** List of available interfaces available on device. */
	private List<Interface> ifaces;
	
	/**
	 * Creates a new task.
	 * @param taskId Task ID
	 * @param agent Agent instance.
	 */
	public TaskCommandGetRegistrationData(TaskId taskId, Agent agent) throws AgentException {
		super(TASK_TYPE, taskId, agent);
	}
	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#executeTask()
	 */
	public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
		// Only AgentDDLNotImplementedException is absorbed, so a device without interface support
		// still reports an empty list. AgentDDLExecutionException propagates to the caller.
		try {
			ifaces = agent.getDDL().getInterfaces(taskId.getDeviceId());
		} catch(AgentDDLNotImplementedException e) {
			ifaces = new ArrayList<Interface>();
		}
	}

	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#parseTaskDetailsResponseMsg(com.aldero.agentcomm.AgentResponse)
	 */
	public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
	}
	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#buildTaskResultsRequestMsgContent()
	*/
	public String buildTaskResultsRequestMsgContent() throws AgentException {
		JSONObject resultObj = new JSONObject();
		JSONObject ifacesObj = new JSONObject();
		JSONArray ifacesArray = new JSONArray();
		try {
			for(Interface singleIface : ifaces) {
				JSONObject singleIfaceObj = new JSONObject();
				singleIfaceObj.put("name", singleIface.getName());
				singleIfaceObj.put("iface_addr", singleIface.getAddress());
				ifacesArray.put(singleIfaceObj);
			}
			ifacesObj.put("ifaces", ifacesArray);
			resultObj.put("result", ifacesObj);
		} catch(JSONException e) {
			// A JSON failure is only logged at debug level, and the string of whatever was
			// assembled so far is returned. A failure before "result" is put yields "{}".
			log.debug("Failed to build results for task {}", TASK_TYPE.toString());
		}

		return resultObj.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#parseTaskResultsResponseMsg(com.aldero.agentcomm.AgentResponse)
	 */
	public void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
	}
}
