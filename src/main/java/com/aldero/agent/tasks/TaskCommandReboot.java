/*
 * Handles a reboot request. The task takes no details from the server. executeTask asks the
 * agent's DDL whether the device supports reboot and, if so, schedules the reboot on the device;
 * otherwise it fails with AgentDDLExecutionException. The result body is a fixed ok status.
 */
package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of reboot task.
 * 
 */
public class TaskCommandReboot extends TaskCommand {
	
	/** Task type classification. */
	private static final TaskType TASK_TYPE = TaskType.REBOOT;
	
	/** Logger. */
	private static final Logger log = LoggerFactory.getLogger(TaskCommandReboot.class.getName());
	
	/**
	 * Creates a new task.
	 * @param taskId Task ID
	 * @param agent Agent instance.
	 */
	public TaskCommandReboot(TaskId taskId, Agent agent) throws AgentException {
		super(TASK_TYPE, taskId, agent);
	}
		
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#executeTask()
	 */
	public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
		// The availability check comes before anything is scheduled, so an unsupported device is
		// left untouched and the task fails instead.
		if(agent.getDDL().isRebootAvailable(taskId.getDeviceId())) {
			device.scheduleDeviceReboot();
		} else {
			throw new AgentDDLExecutionException("Cannot reboot device");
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
		// The body is a constant that reads no task state, so it says ok regardless of what
		// executeTask did.
		return "{\"result\":{\"status\":\"ok\"}}";
	}

	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#parseTaskResultsResponseMsg(com.aldero.agentcomm.AgentResponse)
	 */
	public void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
	}
}
