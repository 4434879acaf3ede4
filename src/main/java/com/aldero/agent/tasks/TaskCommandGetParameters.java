/*
 * Answers a parameter query for one device. parseTaskDetailsResponseMsg collects the ids listed
 * under "parameters" in the server's details. executeTask reads all of the device's parameters
 * through the agent's DDL and keeps those whose id was requested. The result body sends each kept
 * parameter back as id, value and an optional forced flag. requestedIds must be filled by parsing
 * before executeTask runs, since executeTask calls contains on it directly and a null list would
 * throw NullPointerException.
 */
package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.ConfigParam;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskType;
import com.aldero.agentcomm.utils.JsonObjectBuilder;
import com.aldero.agentcomm.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of get_parameters task.
 * 
 */
public class TaskCommandGetParameters extends TaskCommand implements JsonObjectBuilder {
	
	/** Task type. */
	private static final TaskType TASK_TYPE = TaskType.GET_PARAMETERS;
	
	/** Logger. */
	private static final Logger log = LoggerFactory.getLogger(TaskCommandGetParameters.class.getName());

	/** List of requested device parameters. */
	private List<String> requestedIds;
	
	/** List of parameters to be sent back to the server. */
	private List<ConfigParam> params;
	
	/**
	 * Creates a new task.
	 * @param taskId Task ID
	 * @param agent Agent instance.
	 */
	public TaskCommandGetParameters(TaskId taskId, Agent agent) throws AgentException {
		super(TASK_TYPE, taskId, agent);
	}
	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#executeTask()
	 */
	public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
		List<ConfigParam> allParams = agent.getDDL().getParameters(taskId.getDeviceId());
		// The output follows the DDL's order, not the request's. A requested id the device lacks
		// is simply absent, and a repeated id still yields one entry: a request of [b, a, b]
		// against device parameters [a, b, c] gives [a, b].
		params = new ArrayList<ConfigParam>();
		for(ConfigParam p : allParams) {
			if(requestedIds.contains(p.getId())) {
				params.add(p);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#parseTaskDetailsResponseMsg(com.aldero.agentcomm.AgentResponse)
	 */
	public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
		// A fresh list on each parse keeps ids from an earlier parse from carrying over. If
		// parsing fails partway, the ids read before the failure remain in it.
		requestedIds = new ArrayList<String>();
		String json = resp.getContent();
		try {
			JSONTokener tokener = new JSONTokener(json);
			JSONObject obj = new JSONObject(tokener);
			// A missing "parameters" array, or an element without an "id" string, throws
			// JSONException, which is reported as a malformed message.
			JSONArray array = obj.getJSONArray("parameters");
			for(int i=0; i<array.length(); i++) {
				String id = array.getJSONObject(i).getString("id");
				requestedIds.add(id);
			}
		} catch(JSONException e) {
			throw new AgentMalformedMsgException("Cannot parse JSON: " + e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#buildTaskResultsRequestMsgContent()
	*/
	public String buildTaskResultsRequestMsgContent() throws AgentException {
		JSONObject mainObj = new JSONObject();
		// The body has the form {"result":[...]}, with each element filled in by buildJsonObject
		// below.
		JSONArray array = JsonUtil.buildJsonArray(params, this);
		try {
			mainObj.put("result", array);
		} catch(JSONException e) {}
		return mainObj.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#parseTaskResultsResponseMsg(com.aldero.agentcomm.AgentResponse)
	 */
	public void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
	}

	/* (non-Javadoc)
	 * @see com.aldero.agentcomm.utils.JsonObjectBuilder#buildJsonObject(java.lang.Object, org.json.me.JSONObject)
	 */
	public void buildJsonObject(Object obj, JSONObject jsonObj)
			throws JSONException {
		ConfigParam p = (ConfigParam)obj;
		if(!p.isValid()) {
			throw new JSONException("ConfigParam is invalid: " + p.toString());
		}
		jsonObj.put("id", p.getId());
		jsonObj.put("value", p.getValue());
		// Non-forced parameters carry no forced key at all rather than forced set to false.
		if(p.isForced()) {
			jsonObj.put("forced", true);
		}
	}
}
