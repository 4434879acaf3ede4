/*
 * Reports configuration parameters to the server. executeTask uses the device's config flags to
 * choose between only the changed parameters and the full set. buildTaskResultsRequestMsgContent
 * serialises the chosen list through JsonUtil, which calls buildJsonObject once per parameter.
 */
package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.ConfigParam;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskType;
import com.aldero.agentcomm.utils.JsonObjectBuilder;
import com.aldero.agentcomm.utils.JsonUtil;

import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCommandGetChangedParameters extends TaskCommand implements JsonObjectBuilder {

    private static final TaskType TASK_TYPE = TaskType.GET_CHANGED_PARAMETERS;
    private static final Logger log = LoggerFactory.getLogger(TaskCommandGetChangedParameters.class.getName());

    private List<ConfigParam> changedParams;


    public TaskCommandGetChangedParameters(TaskId taskId, Agent agent) throws AgentException {
        super(TASK_TYPE, taskId, agent);
    }

    @Override
    public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {

        // Only changed parameters are sent when both conditions hold. For example,
        // initialConfigSent=true with configInSync=false fetches the changed list.
        // initialConfigSent=false, or configInSync=true, falls to the full list.
        if (device.isInitialConfigSent() && !device.getConfigInSync()) {
            this.changedParams = agent.getDDL().getChangedParameters(taskId.getDeviceId());
        } else {
            //initial config not sent yet or config in sync flag set -- we send all parameters
            this.changedParams = agent.getDDL().getParameters(taskId.getDeviceId());
        }
    }

    @Override
    public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
        //no further details needed in a response
    }

    @Override
    public String buildTaskResultsRequestMsgContent() throws AgentException {
        JSONObject mainObj = new JSONObject();

        // Produces {"result":[...]} with one object per entry in changedParams, which may be the
        // full parameter set rather than just changes.
        JSONArray array = JsonUtil.buildJsonArray(changedParams, this);

        try {
            mainObj.put("result", array);
        } catch (JSONException e) {
            //unlikely
        }

        return mainObj.toString();
    }

    @Override
    public void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
        //no further details needed in a response
    }

    @Override
    public void buildJsonObject(Object obj, JSONObject jsonObj) throws JSONException {
        ConfigParam p = (ConfigParam) obj;

        if (!p.isValid()) {
            // An invalid parameter throws before any of its fields are written.
            throw new JSONException("ConfigParam is invalid: " + p.toString());
        }

        jsonObj.put("id", p.getId());
        jsonObj.put("value", p.getValue());
        // forced is written only when true. A normal parameter gives {"id":..,"value":..}, and a
        // forced one adds "forced":true.
        if (p.isForced()) {
            jsonObj.put("forced", true);
        }
    }
}
