package com.aldero.agent.tasks;

import com.aldero.agent.Agent;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agent.DeviceManager;
import com.aldero.agent.TopologyManager;
import com.aldero.agent.TopologyManager.TopologyConnection;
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

/**
 * Implementation of get_topology task.
 * 
 */
public class TaskCommandGetTopology extends TaskCommand implements JsonObjectBuilder {
	
	/** Task type classification. */
	private static final TaskType TASK_TYPE = TaskType.GET_TOPOLOGY;
	
	/** Logger. */
	private static final Logger log = LoggerFactory.getLogger(TaskCommandGetTopology.class.getName());
	
	/** Topology connections list. */
	private List<TopologyConnection> topology;

	/** Set when connections not in sync with device statuses were dropped from the topology. */
	private boolean topologyOutOfSync = false;
	
	/**
	 * Creates a new task.
	 * @param taskId Task ID
	 * @param agent Agent instance.
	 */
    public TaskCommandGetTopology(TaskId taskId, Agent agent) throws AgentException {
    	super(TASK_TYPE, taskId, agent);
    }
    
    /*
     * @return True if topology is out of sync, else false
     */
    public boolean isTopologyOutOfSync() {
    	return topologyOutOfSync;
    }

	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#executeTask()
	 */
	public void executeTask() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
		// Only a concentrator in concentrator mode reports the full topology, pruned to devices
		// that are in sync.
		if(agent.isConcentratorMode() && device.isConcentrator()) {
			// it's concentrator
			// get full topology
			topology = TopologyManager.getInstance().getFullTopology();
			// clean-up topology from items not in sync with device status
			Iterator<TopologyConnection> it = topology.iterator();
			while(it.hasNext()) {
				TopologyConnection conn = it.next();
				// parent/child count as found only if reported in sync
				boolean parentFound = false;
				boolean childFound = false;
				// go through all device statuses and check 
				for(DeviceStatus status : DeviceManager.getInstance().getDevices()) {
					if(status.getReportedInSyncMsg()) {
						if(status.getInfo().getUUID().equals(conn.getParent())) {
							parentFound = true;
						}
						if(status.getInfo().getUUID().equals(conn.getChild())) {
							childFound = true;
						}
					}
					// don't go any further if found both
					if(parentFound && childFound) {
						// Stops scanning once both ends are found, since no later status can
						// change the result.
						break;
					}
				}
				// remove from full topology if detected as mismatched
				if(!parentFound || !childFound) {
					// A link is kept only when both ends are in sync, so an unknown end drops the
					// link.
					it.remove();
					// mark topology as out of sync
					topologyOutOfSync = true;
				}
			}
		} else {
			if(!agent.isConcentratorMode()) {
				// no concentrator
				topology = TopologyManager.getInstance().getFullTopology();
			} else {
				// it's concentrator but device being processed is not a concentrator => so it doesn't have neighbors
				topology = new ArrayList<TopologyConnection>();
			}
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
		JSONObject mainObj = new JSONObject();
		JSONArray array = JsonUtil.buildJsonArray(topology, this);
		try {
			mainObj.put("result", array);
		} catch(JSONException e) {}
		return mainObj.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.aldero.agent.tasks.TaskCommand#parseTaskResultsResponseMsg(com.aldero.agentcomm.AgentResponse)
	 */
	public void parseTaskResultsResponseMsg(AgentResponse resp) throws AgentMalformedMsgException {
	}

	/* (non-Javadoc)
	 * @see com.aldero.agentcomm.utils.JsonObjectBuilder#buildJsonObject(java.lang.Object, org.json.me.JSONObject)
	 */
	public void buildJsonObject(Object obj, JSONObject jsonObj) throws JSONException {
		TopologyConnection c = (TopologyConnection)obj;
		// One invalid connection throws and stops the whole array from being built.
		if(!c.isValid()) {
			throw new JSONException("TopologyConnection is invalid: " + c.toString());
		}
		JSONObject attrObj = new JSONObject();
		for(ConnectionAttr attr : c.getAttrs()) {
			// Attribute names are used as JSON keys, so a repeated name keeps only the last value.
			attrObj.put(attr.getName(), attr.getValue());
		}
		String srcTag;
		String destTag;
		// The key names follow the agent mode, so the same parent/child values are labelled as
		// UUIDs or as interface addresses.
		if(agent.isConcentratorMode()) {
			// use devices uuids tags
			srcTag = "src_uuid";
			destTag = "dest_uuid";
		} else {
			// use devices addresses
			srcTag = "src_iface_addr";
			destTag = "dest_iface_addr";
		}
		jsonObj.put(srcTag, c.getParent());
		jsonObj.put(destTag, c.getChild());
		jsonObj.put("attributes", attrObj);
	}
}
