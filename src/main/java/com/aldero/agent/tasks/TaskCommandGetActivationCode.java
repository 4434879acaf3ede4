/*
 * Answers a server request for the agent's activation code together with the id and name of the
 * task's device. executeTask copies these three values from the comm settings and from the device
 * status looked up by the base constructor. buildTaskResultsRequestMsgContent wraps them in a
 * result object.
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

public class TaskCommandGetActivationCode extends TaskCommand {

    private static final TaskType TASK_TYPE = TaskType.GET_ACTIVATION_CODE;
    private static final Logger log = LoggerFactory.getLogger(TaskCommandGetActivationCode.class.getName());

    private String activationCode;
    private String did;
    private String name;


    public TaskCommandGetActivationCode(TaskId taskId, Agent agent) throws AgentException {
        super(TASK_TYPE, taskId, agent);
    }

    @Override
    public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {

        // Values are captured when executeTask runs. The results message reflects settings and
        // device info at that moment, not at build time.
        this.activationCode = agent.getComm().getSettings().getActivationCode();
        this.did = device.getInfo().getDeviceId();
        this.name = device.getInfo().getDeviceName();
    }

    @Override
    public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
        //no further details needed in a response
    }

    @Override
    public String buildTaskResultsRequestMsgContent() throws AgentException {
        // Produces {"result":{"activation_code":...,"did":...,"name":...}}; if executeTask has not
        // run, all three fields are still null.
        JSONObject mainObj = new JSONObject();
        JSONObject resObj = new JSONObject();

        try {

            resObj.put("activation_code", activationCode);
            resObj.put("did", did);
            resObj.put("name", name);

            mainObj.put("result", resObj);
        } catch (JSONException e) {
            //unlikely, no need to handle
        }

        return mainObj.toString();
    }

    @Override
    public void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
        //no further details needed in a response
    }
}
