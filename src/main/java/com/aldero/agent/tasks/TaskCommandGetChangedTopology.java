/*
 * Reports topology connections between devices. It does so only when the agent runs in
 * concentrator mode and the task's device is a concentrator; otherwise the result is an empty
 * list. executeTask takes the changed connections from TopologyManager and drops any whose parent
 * or child is not among devices that have reported an in-sync message, setting topologyOutOfSync
 * when it drops one. buildTaskResultsRequestMsgContent serialises the remaining connections
 * through JsonUtil, which calls buildJsonObject per connection. isTopologyOutOfSync lets callers
 * learn after execution whether something was held back.
 */
package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agent.DeviceManager;
import com.aldero.agent.TopologyManager;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.DeviceStatus;
import com.aldero.agentcomm.model.ConnectionAttr;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.tasks.TaskType;
import com.aldero.agentcomm.utils.JsonObjectBuilder;
import com.aldero.agentcomm.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCommandGetChangedTopology extends TaskCommand implements JsonObjectBuilder {

    private static final TaskType TASK_TYPE = TaskType.GET_CHANGED_TOPOLOGY;
    private static final Logger log = LoggerFactory.getLogger(TaskCommandGetChangedTopology.class.getName());

    private List<TopologyManager.TopologyConnection> changedTopology;

    /**
     * Starts false and is only set to true, in executeTask. It stays false when nothing was
     * dropped or when the non-concentrator branch ran.
     */
    private boolean topologyOutOfSync = false;

    public TaskCommandGetChangedTopology(TaskId taskId, Agent agent) throws AgentException {
        super(TASK_TYPE, taskId, agent);
    }

    public boolean isTopologyOutOfSync() {
        return topologyOutOfSync;
    }

    @Override
    public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        if (agent.isConcentratorMode() && device.isConcentrator()) {
            // Removal goes through the iterator, which keeps the loop valid while entries are
            // dropped from changedTopology.
            changedTopology = TopologyManager.getInstance().getChangedTopology();
            // remove topology connections where parent or child not reported in sync
            Iterator<TopologyManager.TopologyConnection> it = changedTopology.iterator();
            while (it.hasNext()) {
                TopologyManager.TopologyConnection conn = it.next();
                boolean parentFound = false;
                boolean childFound = false;

                // Both ends must match the UUID of a device whose getReportedInSyncMsg is true; a
                // matching device that has not reported counts as missing. The scan stops once
                // both ends are found. E.g. parent A has reported but child B has not: childFound
                // stays false and the connection is dropped.
                for (DeviceStatus status : DeviceManager.getInstance().getDevices()) {
                    if (status.getReportedInSyncMsg()) {
                        if (status.getInfo().getUUID().equals(conn.getParent())) {
                            parentFound = true;
                        }
                        if (status.getInfo().getUUID().equals(conn.getChild())) {
                            childFound = true;
                        }
                    }
                    if (parentFound && childFound) {
                        break;
                    }
                }

                if (!parentFound || !childFound) {
                    // this topology connection references a device that is unknown or has not reported in sync yet
                    it.remove();
                    // mark topology as out of sync
                    this.topologyOutOfSync = true;
                }
            }
        } else {
            // topology currently relevant only in concentrator mode
            changedTopology = new ArrayList<TopologyManager.TopologyConnection>();
        }
    }

    @Override
    public void parseTaskDetailsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
        //no further details needed in a response
    }

    @Override
    public String buildTaskResultsRequestMsgContent() throws AgentException {
        JSONObject mainObj = new JSONObject();

        JSONArray array = JsonUtil.buildJsonArray(changedTopology, this);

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
        TopologyManager.TopologyConnection c = (TopologyManager.TopologyConnection) obj;

        if (!c.isValid()) {
            throw new JSONException("TopologyConnection is invalid: " + c.toString());
        }

        JSONObject attrObj = new JSONObject();
        // Each attribute name becomes a key under attributes; if a name repeats, the later value
        // overwrites the earlier one.
        for (ConnectionAttr attr : c.getAttrs()) {
            attrObj.put(attr.getName(), attr.getValue());
        }

        String srcTag;
        String destTag;

        // Key names depend on the mode: concentrator mode labels the ends src_uuid and dest_uuid,
        // otherwise src_iface_addr and dest_iface_addr. The parent is always the source and the
        // child the destination.
        if (agent.isConcentratorMode()) {
            srcTag = "src_uuid";
            destTag = "dest_uuid";
        } else {
            srcTag = "src_iface_addr";
            destTag = "dest_iface_addr";
        }

        // Gives e.g. {"src_uuid":P,"dest_uuid":C,"attributes":{...},"flag":F} for a connection
        // from parent P to child C with flag F.
        jsonObj.put(srcTag, c.getParent());
        jsonObj.put(destTag, c.getChild());
        jsonObj.put("attributes", attrObj);
        jsonObj.put("flag", c.getFlag());
    }
}
