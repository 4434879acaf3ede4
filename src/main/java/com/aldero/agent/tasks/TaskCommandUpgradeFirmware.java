/*
 * Reads a firmware upgrade assignment from a task-details response and starts it through the
 * agent's device driver layer. parseTaskDetailsResponseMsg must run first, since only it builds
 * fwUpgrInfo. executeTask refuses to start while the device's last upgrade status is still in
 * progress.
 */
package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.FirmwareUpgradeInfo;
import com.aldero.agentcomm.model.UpgradeStatus;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskType;

import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCommandUpgradeFirmware extends TaskCommand
{
	private final static TaskType TASK_TYPE = TaskType.UPGRADE_FIRMWARE;

	private final static Logger log = LoggerFactory.getLogger(TaskCommandUpgradeFirmware.class.getName());

	private FirmwareUpgradeInfo fwUpgrInfo;

	public TaskCommandUpgradeFirmware(TaskId taskId, Agent agent) throws AgentException
	{
		super(TASK_TYPE, taskId, agent);
	}

	@Override
	public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException
	{
		// Only one upgrade per device runs at a time, and the refusal surfaces as an execution
		// error for the task.
		if (device.getLastUpgradeStatus() == UpgradeStatus.IN_PROGRESS)
		{
			throw new AgentDDLExecutionException("another upgrade process is still in progress");
		}
		// The reported flag is cleared before the driver call, so it stays cleared even when
		// upgradeFirmware throws.
		device.setUpgradeStatusReported(false);

		agent.getDDL().upgradeFirmware(taskId.getDeviceId(), fwUpgrInfo);
	}

	@Override
	public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException
	{
		String json = resp.getContent();

		try
		{
			JSONTokener tokener = new JSONTokener(json);
			JSONObject obj = new JSONObject(tokener);

			// All six fields are required. A missing key or a value of the wrong type throws
			// JSONException, which becomes a malformed-message error and leaves any earlier
			// fwUpgrInfo unchanged.
			int id = obj.getInt("assignment_id");
			String module = obj.getString("module");
			String type = obj.getString("type");
			String url = obj.getString("url");
			int size = obj.getInt("size");
			String sig = obj.getString("signature");

			fwUpgrInfo = new FirmwareUpgradeInfo(id, module, type, url, size, sig);
			log.debug(fwUpgrInfo.toString());

		} catch (JSONException e)
		{
			throw new AgentMalformedMsgException("Cannot parse msg: " + e.getMessage());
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
