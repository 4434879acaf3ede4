/*
 * Serves a log request for one device. The server's task details give a time window and an
 * optional priority. executeTask fetches the device's logs for that window through the agent's DDL
 * and narrows them by priority. The result body lists each kept record as time, priority and
 * message. parseTaskDetailsResponseMsg writes beginTime, endTime and priority, which executeTask
 * reads, and executeTask writes logs, which building the result reads, so details must be parsed
 * before execution and execution must come before the result is built.
 */
package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.Log;
import com.aldero.agentcomm.model.LogPriority;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskType;
import com.aldero.agentcomm.utils.DateUtil;
import com.aldero.agentcomm.utils.JsonObjectBuilder;
import com.aldero.agentcomm.utils.JsonUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of get_logs task.
 * 
 */
public class TaskCommandGetLogs extends TaskCommand implements JsonObjectBuilder {
	
	/** Task type. */
	private static final TaskType TASK_TYPE = TaskType.GET_LOGS;
	
	/** Logger. */
	private static final Logger log = LoggerFactory.getLogger(TaskCommandGetLogs.class.getName());

	/** Begin date. */
	private Date beginTime;
	
	/** End date. */
	private Date endTime;

	/** Priority. */
	private LogPriority priority;
	
	/** List of log records. */
	private List<Log> logs;
	
	/**
	 * Creates a new task.
	 * @param taskId Task ID
	 * @param agent Agent instance.
	 */
	public TaskCommandGetLogs(TaskId taskId, Agent agent) throws AgentException {
		super(TASK_TYPE, taskId, agent);
	}
	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#executeTask()
	 */
	public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
		// The window bounds are passed on exactly as parsed, and they are set only once
		// parseTaskDetailsResponseMsg succeeds.
		List<Log> allLogs = agent.getDDL().getLogs(taskId.getDeviceId(), beginTime, endTime);
		// A missing priority or DEBUG means no filtering. Otherwise a record is kept when its
		// priority value is at most the requested one: with a requested value of 3, a record of
		// value 2 is kept and one of value 4 is dropped.
		if(priority != null && priority != LogPriority.DEBUG) {
			logs = new ArrayList<Log>();
			for(Log l : allLogs) {
				if(l.getPriority().getValue() <= priority.getValue()) {
					logs.add(l);
				}
			}
		} else {
			// Without filtering, the list reference returned by the DDL is stored as it is rather
			// than copied.
			logs = allLogs;
		}
	}

	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#parseTaskDetailsResponseMsg(com.aldero.agentcomm.AgentResponse)
	 */
	public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
		String json = resp.getContent();
		String beginStr = null;
		String endStr = null;
		String prioStr = null;
		try {
			JSONTokener tokener = new JSONTokener(json);
			JSONObject obj = new JSONObject(tokener);
			// Both bounds are required, because getString throws JSONException when a key is
			// absent, and that becomes AgentMalformedMsgException below.
			beginStr = obj.getString("begin");
			endStr = obj.getString("end");
			try {
				// Priority is optional, so its absence is swallowed here and prioStr stays null,
				// which leaves the priority field untouched.
				prioStr = obj.getString("priority");
			} catch(JSONException e) {
				// priority not present in JSON
			}
		} catch(JSONException e) {
			throw new AgentMalformedMsgException("Cannot get begin/end from JSON " + e.getMessage());
		}
		if(prioStr != null) {
			try {
				// Any failure to resolve the name, whatever its exception type, is reported as a
				// malformed message naming the bad value.
				priority = LogPriority.getEnumByName(prioStr);
			} catch(Exception e) {
				throw new AgentMalformedMsgException("Invalid value of log priority: " + prioStr);
			}
		}
		try {
			// Both bounds are parsed as GMT date strings, the same format buildJsonObject writes
			// for each record's time.
			beginTime = DateUtil.parseGmtDateString(beginStr);
			endTime = DateUtil.parseGmtDateString(endStr);
		} catch (ParseException e) {
			throw new AgentMalformedMsgException("Begin/End date format is invalid: " + e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#buildTaskResultsRequestMsgContent()
	*/
	public String buildTaskResultsRequestMsgContent() throws AgentException {
		JSONObject mainObj = new JSONObject();
		// this is passed as the JsonObjectBuilder, so buildJsonObject below shapes each log
		// record; the resulting body has the form {"result":[...]}.
		JSONArray array = JsonUtil.buildJsonArray(logs, this);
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
		Log l = (Log)obj;
		// A record that fails its own validity check raises JSONException instead of being written
		// with partial fields.
		if(!l.isValid()) {
			throw new JSONException("Log is invalid: " + l.toString());
		}
		jsonObj.put("time", DateUtil.buildGmtDateString(l.getTime()));
		jsonObj.put("priority", l.getPriority());
		jsonObj.put("message", l.getMsg());
	}
}
