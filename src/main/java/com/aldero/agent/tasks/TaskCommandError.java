/*
 * Reports a task failure back to the server. It does no device work and reads nothing from
 * responses; its only output is a results message holding the error reason and optional text.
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

import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCommandError extends TaskCommand {

    private static final TaskType TASK_TYPE = TaskType.TASK_ERROR;
    private static final Logger log = LoggerFactory.getLogger(TaskCommandError.class.getName());

    private final TaskErrorType errorType;
    private final String msgStr;

    /**
     * errorType is turned into text with toString when results are built, so it must be non-null
     * by then; msgStr may be null.
     */
    public TaskCommandError(TaskId taskId, TaskErrorType errorType, String msgStr, Agent agent) throws AgentException {
        super(TASK_TYPE, taskId, agent);
        this.errorType = errorType;
        this.msgStr = msgStr;
    }

    @Override
    public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        //no task execution should be performed
    }

    @Override
    public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
        //no further details needed in a response
    }

    @Override
    public String buildTaskResultsRequestMsgContent() throws AgentException {
        // Builds content shaped like {"error":{"reason":R,"message":M}}, where R is errorType's
        // string form and M is msgStr; when msgStr is null the message key is left out, giving
        // {"error":{"reason":R}}.
        JSONObject mainObj = new JSONObject();

        JSONObject errorObj = new JSONObject();

        try {
            errorObj.put("reason", errorType.toString());
            if (msgStr != null) {
                errorObj.put("message", msgStr);
            }

            mainObj.put("error", errorObj);
        } catch (JSONException e) {
            //unlikely
        }
        // If a put failed before the error object was attached, mainObj is still empty and "{}" is
        // returned.
        return mainObj.toString();
    }

    @Override
    public void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {

    }
}
