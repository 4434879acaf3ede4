/*
 * Turns a task-details response into a list of typed configuration parameters and hands that list
 * to the agent's device driver layer for the task's device. parseTaskDetailsResponseMsg must run
 * before executeTask, since only it assigns changeParams. executeTask then skips the driver call
 * when the list is empty. The results request always carries a fixed ok status.
 */
package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.ConfigParam;
import com.aldero.agentcomm.model.ListParam;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskType;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCommandSetParameters extends TaskCommand
{
	private final static TaskType TASK_TYPE = TaskType.SET_PARAMETERS;

	private final static Logger log = LoggerFactory.getLogger(TaskCommandSetParameters.class.getName());

	/**
	 * Filled by parseTaskDetailsResponseMsg, in the order the entries appear in the parameters
	 * array, and null until then.
	 */
	private List<ConfigParam> changeParams;

	public TaskCommandSetParameters(TaskId taskId, Agent agent) throws AgentException
	{
		super(TASK_TYPE, taskId, agent);
	}

	@Override
	public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException
	{
		// A details message with no usable entries ends the task without contacting the device
		// layer.
		if (changeParams.isEmpty())
		{
			return;
		}

		agent.getDDL().setParameters(taskId.getDeviceId(), changeParams);
	}

	@Override
	public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException
	{
		// Each parse creates a fresh list that replaces any earlier result. Because the list is
		// assigned before parsing starts, a JSON error midway leaves the entries read so far in
		// place.
		changeParams = new ArrayList<>();

		String json = resp.getContent();

		try
		{
			JSONTokener tokener = new JSONTokener(json);
			JSONObject obj = new JSONObject(tokener);

			JSONArray array = obj.getJSONArray("parameters");

			for (int i = 0; i < array.length(); i++)
			{
				String id = array.getJSONObject(i).getString("id");
				Object value = array.getJSONObject(i).get("value");
				
				// The value's runtime type picks the ConfigParam constructor. A value of any other
				// type, such as a nested object or JSON null, leaves param null, and the entry is
				// dropped without error.
				ConfigParam param = null;
				
				if ( value instanceof String ) {
					param = new ConfigParam(id, (String) value);
				} else if ( value instanceof Boolean ) {
					param = new ConfigParam(id, (Boolean) value);
				} else if ( value instanceof Byte ) {
					param = new ConfigParam(id, (Byte) value);
				} else if ( value instanceof Short ) {
					param = new ConfigParam(id, (Short) value);
				} else if ( value instanceof Integer ) {
					param = new ConfigParam(id, (Integer) value);
				} else if ( value instanceof Long ) {
					param = new ConfigParam(id, (Long) value);
				} else if ( value instanceof Float ) {
					param = new ConfigParam(id, (Float) value);
				} else if ( value instanceof Double ) {
					param = new ConfigParam(id, (Double) value);
				} else if ( value instanceof JSONArray ) {
					param = new ConfigParam(id, new ListParam((JSONArray) value));
				}
				
				if (param != null)
					changeParams.add(param);
				
			}
		} catch (JSONException e)
		{
			// A missing parameters array, or an entry without id or value, also ends up here as a
			// JSONException.
			throw new AgentMalformedMsgException("Cannot parse JSON: " + e.getMessage());
		}
	}

	@Override
	public String buildTaskResultsRequestMsgContent() throws AgentException
	{
		return "{\"result\":{\"status\":\"ok\"}}";
	}

	@Override
	public void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException
	{
	}

}
