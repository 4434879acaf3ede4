/*
 * Handles a factory-reset request. The task takes no details from the server. executeTask asks the
 * agent's DDL whether the device supports a factory reset and, if so, schedules it on the device;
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
 * Implementation of reset_to_factory task.
 * 
 */
public class TaskCommandResetToFactory extends TaskCommand {
	
	/** Task type classification. */
	private static final TaskType TASK_TYPE = TaskType.RESET_TO_FACTORY;
	
	/** Logger. */
	private static final Logger log = LoggerFactory.getLogger(TaskCommandResetToFactory.class.getName());
	
	/**
	 * Creates a new task.
	 * @param taskId Task ID
	 * @param agent Agent instance.
	 */
	public TaskCommandResetToFactory(TaskId taskId, Agent agent) throws AgentException {
		super(TASK_TYPE, taskId, agent);
	}
		
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#executeTask()
	 */
	public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
		// The availability check comes before anything is scheduled, so a device without reset
		// support is left untouched and the task fails with an execution error instead.
		if(agent.getDDL().isFactoryResetAvailable(taskId.getDeviceId())) {
			device.scheduleFactoryReset();
		} else {
			throw new AgentDDLExecutionException("Cannot reset device to factory version");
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
		// The body is a constant that reads no task state, so it reports ok regardless of what
		// executeTask did.
		return "{\"result\":{\"status\":\"ok\"}}";
	}
	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#parseTaskResultsResponseMsg(com.aldero.agentcomm.AgentResponse)
	 */
	public void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
	}
}
