/*
 * Runs a command sent by the server and reports its outcome. parseTaskDetailsResponseMsg pulls the
 * command text and an output value from the response JSON. executeTask hands both to the DDL's
 * executeCommand and keeps the returned status. buildTaskResultsRequestMsgContent turns that
 * status into a result code and message.
 */
package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agent.CommandResultStatus;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskType;

import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCommandExecCommand extends TaskCommand {

    private static final Logger log = LoggerFactory.getLogger(TaskCommandExecCommand.class.getName());
    private static final TaskType TASK_TYPE = TaskType.EXEC_COMMAND;

    private String cmd;
    private String output;
    private CommandResultStatus result;

    public TaskCommandExecCommand(TaskId taskId, Agent agent) throws AgentException {
        super(TASK_TYPE, taskId, agent);
    }

    @Override
    public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        // Needs cmd and output already set by parseTaskDetailsResponseMsg; the returned status is
        // what the results message later reports.
        result = agent.getDDL().executeCommand(cmd, this.output);
    }

    @Override
    public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
        String json = resp.getContent();

        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject obj = new JSONObject(tokener);

            // output is required and read first: getString throws JSONException when the key is
            // absent, which is rethrown as AgentMalformedMsgException.
            this.output = obj.getString("output");
            // The command keys are tried in the order string_cmd, json_cmd, binary_cmd, so if
            // several are present the first one wins; e.g. {"output":"o","json_cmd":"x"} sets cmd
            // to "x".
            if (obj.has("string_cmd")) {
                this.cmd = obj.getString("string_cmd");
            } else if (obj.has("json_cmd")) {
                this.cmd = obj.getString("json_cmd");
            } else if (obj.has("binary_cmd")) {
                this.cmd = obj.getString("binary_cmd");
            } else {
                throw new AgentMalformedMsgException("Cannot parse JSON: missing command");
            }

        } catch (JSONException e) {
            throw new AgentMalformedMsgException("Cannot parse JSON: " + e.getMessage());
        }

    }

    @Override
    public String buildTaskResultsRequestMsgContent() throws AgentException {
        JSONObject mainResultObj = new JSONObject();
        JSONObject resultObj = new JSONObject();

        try {
            // The code is sent as the enum ordinal, so the first constant goes out as 0;
            // reordering the constants changes the numbers sent.
            resultObj.put("result_code", result.resultCode.ordinal());

            resultObj.put("message", result.message);

            mainResultObj.put("result", resultObj);
        } catch (JSONException e) {
            log.debug("Failed to build results for task {}", TASK_TYPE.toString());
        }

        return mainResultObj.toString();
    }

    @Override
    public void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
        //no further details needed in a response
    }

}
