/*
 * Reports the current state of the alarms the server asked for. parseTaskDetailsResponseMsg
 * collects the requested alarm ids. executeTask fetches every alarm for the device from the DDL
 * and keeps those whose id was requested. buildTaskResultsRequestMsgContent serialises the kept
 * alarms through JsonUtil, which calls back into buildJsonObject for each one.
 */
package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.model.Alarm;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskType;
import com.aldero.agentcomm.utils.JsonObjectBuilder;
import com.aldero.agentcomm.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCommandGetAlarms extends TaskCommand implements JsonObjectBuilder {

    private static final TaskType TASK_TYPE = TaskType.GET_ALARMS;
    private static final Logger log = LoggerFactory.getLogger(TaskCommandGetAlarms.class.getName());

    private List<String> requestedIds;
    private List<Alarm> alarms;

    public TaskCommandGetAlarms(TaskId taskId, Agent agent) throws AgentException {
        super(TASK_TYPE, taskId, agent);
    }

    @Override
    public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        // requestedIds must already be filled by parseTaskDetailsResponseMsg before this runs.
        List<Alarm> allAlarms = agent.getDDL().getAlarms(taskId.getDeviceId());

        this.alarms = new ArrayList<Alarm>();

        // we filter the unrequested alarms
        for (Alarm a : allAlarms) {
            // Results keep the DDL's order, not the request order. A requested id the DDL does not
            // return is simply absent. An id listed twice in the request still adds its alarm only
            // once, because each alarm is checked a single time.
            if (requestedIds.contains(a.getId())) {
                alarms.add(a);
            }
        }
    }

    @Override
    public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
        // Reset on each call, so a repeated parse replaces the earlier ids instead of adding to
        // them.
        this.requestedIds = new ArrayList<String>();

        String json = resp.getContent();

        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject obj = new JSONObject(tokener);
            // Expects content like {"parameters":[{"id":"a1"},{"id":"a2"}]}, which yields
            // requestedIds [a1, a2]. A missing parameters array or id key becomes
            // AgentMalformedMsgException.
            JSONArray array = obj.getJSONArray("parameters");

            for (int i = 0; i < array.length(); i++) {
                String id = array.getJSONObject(i).getString("id");
                requestedIds.add(id);
            }

        } catch (JSONException e) {
            throw new AgentMalformedMsgException("Cannot parse JSON: " + e.getMessage());
        }

    }

    @Override
    public String buildTaskResultsRequestMsgContent() throws AgentException {
        JSONObject mainObj = new JSONObject();

        JSONArray array = JsonUtil.buildJsonArray(alarms, this);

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
        Alarm a = (Alarm) obj;

        // An invalid alarm throws before any of its fields are written.
        if (!a.isValid()) {
            throw new JSONException("Alarm is invalid: " + a.toString());
        }

        // Each alarm becomes {"id":...,"state":...}.
        jsonObj.put("id", a.getId());
        jsonObj.put("state", a.getState());
    }
}
