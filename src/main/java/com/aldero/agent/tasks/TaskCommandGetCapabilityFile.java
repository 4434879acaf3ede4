/*
 * Returns the device's capability file as the task result. executeTask fetches the XML text from
 * the DDL for the task's device id. buildTaskResultsRequestMsgContent sends it unchanged, with no
 * JSON wrapping.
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

public class TaskCommandGetCapabilityFile extends TaskCommand {

    private static final TaskType TASK_TYPE = TaskType.GET_CAPABILITY_FILE;
    private static final Logger log = LoggerFactory.getLogger(TaskCommandGetCapabilityFile.class.getName());

    private String capfileXml;


    public TaskCommandGetCapabilityFile(TaskId taskId, Agent agent) throws AgentException {
        super(TASK_TYPE, taskId, agent);
    }

    @Override
    public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        // Stored as returned; no parsing or checking of the XML happens here.
        this.capfileXml = agent.getDDL().getCapabilityFile(taskId.getDeviceId());
    }

    @Override
    public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
        //no further details needed in a response
    }

    @Override
    public String buildTaskResultsRequestMsgContent() throws AgentException {
        // The raw XML string is the whole message content; before executeTask runs this returns
        // null.
        return capfileXml;
    }

    @Override
    public void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
        //no further details needed in a response
    }
}
