/*
 * Base class for agent tasks: each subclass reads task details from a server response, runs the
 * task against the agent, and builds the content of the results message. The constructor looks up
 * the target device's status from the UUID in the task id and keeps it in device, so subclasses
 * can read device state when they execute. The subclasses shown expect calls in this order:
 * details parsing, then executeTask, then result building.
 */
package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agent.DeviceManager;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.DeviceStatus;
import com.aldero.agentcomm.msgs.MsgContentType;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskResults;
import com.aldero.agentcomm.tasks.TaskType;

public abstract class TaskCommand implements TaskResults {

    protected Agent agent;

    protected TaskType taskType;

    protected TaskId taskId;

    protected DeviceStatus device;

    public TaskCommand(TaskType type, TaskId taskId, Agent agent) throws AgentException {
        this.agent = agent;
        this.taskType = type;
        this.taskId = taskId;
        // Resolved once, at construction, from the UUID carried in taskId; every later use of
        // device by a subclass reads this stored status.
        this.device = DeviceManager.getInstance().getDeviceStatusByUUID(taskId.getUUID());
    }

    @Override
    public TaskId getTaskId() {
        return taskId;
    }

    @Override
    public TaskType getTaskType() {
        return taskType;
    }

    @Override
    public MsgContentType getMsgContentType() {
        // Derived from taskType on each call rather than stored, so it always matches the task
        // type given to the constructor.
        return taskType.getMsgContentType();
    }

    public abstract void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException;

    public abstract void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException;

    @Override
    public abstract String buildTaskResultsRequestMsgContent() throws AgentException;

    public abstract void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException;

}
