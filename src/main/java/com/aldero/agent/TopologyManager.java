package com.aldero.agent;

import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.DeviceStatus;
import com.aldero.agentcomm.model.Connection;
import com.aldero.agentcomm.model.ConnectionAttr;
import com.aldero.agentcomm.model.ConnectionFlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopologyManager
{
    private final static Logger log = LoggerFactory.getLogger(TopologyManager.class.getName());

    private static TopologyManager instance = null;

    /**
     * Keyed by "parent;child"; access is unsynchronized, so callers across worker threads share it
     * without locking.
     */
    Map<String, TopologyConnection> topology = new HashMap<String, TopologyConnection>(100);

    private boolean topologyInSync = false;
    private boolean initialTopologySent = false;
    private boolean topologyImplemented = false;


    /**
     * One directed link. The flag tracks what the portal has been told: ADD is new or changed and
     * unreported, DEL is removed but unreported, NONE is reported as is.
     */
    public class TopologyConnection
    {
        private String parent;
        private String child;
        private List<ConnectionAttr> attrs;
        private ConnectionFlag flag;
        /**
         * Scratch mark used only during updateWithNewTopology to find links absent from the latest
         * scan.
         */
        private boolean markedForDeletion;
        /** Set once the link was reported, i.e. its flag has been NONE. */
        private boolean reported;


        public TopologyConnection(String parentDeviceId, String childDeviceId, List<ConnectionAttr> attrs, ConnectionFlag flag)
        {
            this.parent = parentDeviceId;
            this.child = childDeviceId;
            this.attrs = attrs;
            this.flag = flag;
            this.markedForDeletion = false;
        }


        public String getParent()
        {
            return parent;
        }


        public String getChild()
        {
            return child;
        }


        public List<ConnectionAttr> getAttrs()
        {
            return attrs;
        }


        public ConnectionFlag getFlag()
        {
            return flag;
        }


        public boolean isMarkedForDeletion()
        {
            return markedForDeletion;
        }


        public boolean isValid()
        {
            return (parent != null && child != null && attrs != null);
        }


        public void setParent(String parent)
        {
            this.parent = parent;
        }


        public void setChild(String child)
        {
            this.child = child;
        }


        public void setAttrs(List<ConnectionAttr> attrs)
        {
            this.attrs = attrs;
        }


        public void setFlag(ConnectionFlag flag)
        {
            this.flag = flag;
            this.reported |= (flag == ConnectionFlag.NONE);
        }


        public void setMarkedForDeletion(boolean mark)
        {
            this.markedForDeletion = mark;
        }


        @Override
        public String toString()
        {
            return String.format("[%s >> %s | %s %s]", parent, child, attrs, flag);
        }
    }


    private TopologyManager()
    {
    }


    /**
     * Lazily created; deinit sets it to null so the next call builds a fresh empty topology.
     */
    public static synchronized TopologyManager getInstance()
    {
        if (instance == null)
            instance = new TopologyManager();
        return instance;
    }


    public Map<String, TopologyConnection> getTopology()
    {
        return this.topology;
    }


    public boolean isTopologyInSync()
    {
        return topologyInSync;
    }


    public boolean isInitialTopologySent()
    {
        return initialTopologySent;
    }


    public boolean isTopologyImplemented()
    {
        return topologyImplemented;
    }


    public void setTopologyInSync(boolean topoInSync)
    {
        this.topologyInSync = topoInSync;
    }


    public void setInitialTopologySent(boolean topoSent)
    {
        this.initialTopologySent = topoSent;
    }


    public void setTopologyImplemented(boolean implemented)
    {
        this.topologyImplemented = implemented;
    }


    /**
     * In concentrator mode device ids are mapped to UUIDs, and links whose ends cannot be mapped
     * are dropped. A null list from the DDL leaves the stored topology unchanged.
     */
    public void updateTopology(Agent agent)
    {
        try
        {
            List<Connection> connsDIDs = agent.getDDL().getTopology();
            List<Connection> connsUUIDs = new ArrayList<Connection>();

            if (connsDIDs != null)
            {
                if (agent.isConcentratorMode())
                {
                    for (Connection connDID : connsDIDs)
                    {
                        try
                        {
                            DeviceStatus srcDev = DeviceManager.getInstance().getDeviceStatusByDID(connDID.getSrc());
                            DeviceStatus destDev = DeviceManager.getInstance().getDeviceStatusByDID(connDID.getDest());

                            // Links to devices without a UUID yet are skipped rather than reported
                            // with null ends.
                            if (srcDev.getInfo().getUUID() != null && destDev.getInfo().getUUID() != null)
                            {
                                Connection connUUID = new Connection(srcDev.getInfo().getUUID(), destDev.getInfo().getUUID(), connDID.getAttrs());
                                connsUUIDs.add(connUUID);
                            }
                        }
                        catch (AgentException e)
                        {
                            // skip connection (cannot match devID -> UUID)
                        }
                    }

                    updateWithNewTopology(connsUUIDs);
                }
                else
                {
                    updateWithNewTopology(connsDIDs);
                }
            }

            // Set even when the DDL returned null, since only the not-implemented exception clears
            // it.
            setTopologyImplemented(true);

            // only for debugging
            printTopology();
        }
        // DDL does not implement topology
        catch (AgentDDLNotImplementedException e)
        {
            setTopologyImplemented(false);
        }
        catch (AgentDDLExecutionException e)
        {
            log.debug("DDL: {}", e.toString());
        }
    }


    /**
     * Deletes connections marked for deletion and sets flag to NONE for connections with flag ADD,
     * unless any connection was removed.
     */
    public void confirmTopologyChange(boolean fullTopology, boolean anyConnectionRemoved)
    {
        // Only a full report with nothing removed in between counts as the baseline that
        // changed-topology requests need.
        if (fullTopology && !anyConnectionRemoved)
            setInitialTopologySent(true);

        if (anyConnectionRemoved)
        {
            // topology is out of sync => needs to be synced again
            topologyInSync = false;
        }
        else
        {
            // topology update was performed successfully, so we can continue
            Iterator<Map.Entry<String, TopologyConnection>> it = topology.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, TopologyConnection> entry = it.next();
                TopologyConnection conn = entry.getValue();

                if (conn.getFlag() == ConnectionFlag.ADD)
                {
                    conn.setFlag(ConnectionFlag.NONE);
                }
                else if (conn.getFlag() == ConnectionFlag.DEL)
                {
                    // DEL entries are dropped from the map once the portal has acknowledged the
                    // removal.
                    it.remove();
                }
            }

            topologyInSync = true;
        }

        log.trace("TopoMgr: topology change confirmed");
    }


    /**
     * This method will build full topology for webportal.
     * Build with ConnectionFlag.NONE contains all connections except ones with ConnectionFlag.DEL
     *
     * @return list of connections
     */
    public List<TopologyConnection> getFullTopology()
    {
        List<TopologyConnection> connections = new ArrayList<TopologyConnection>();

        for (TopologyConnection conn : topology.values())
        {
            if (conn.getFlag() == ConnectionFlag.DEL)
                continue;

            // Copies carry NONE so the full report lists every live link without change flags.
            connections.add(new TopologyConnection(conn.getParent(), conn.getChild(), conn.getAttrs(), ConnectionFlag.NONE));
        }

        return connections;
    }


    /**
     * This method will build changed topology for webportal.
     * Contains all connections except ones with ConnectionFlag.NONE, keeping their flags
     *
     * @return list of changed connections
     */
    public List<TopologyConnection> getChangedTopology()
    {
        List<TopologyConnection> connections = new ArrayList<TopologyConnection>();

        for (TopologyConnection conn : topology.values())
        {
            if (conn.getFlag() == ConnectionFlag.NONE)
                continue;

            connections.add(new TopologyConnection(conn.getParent(), conn.getChild(), conn.getAttrs(), conn.getFlag()));
        }

        return connections;
    }


    /**
     * Prints topology to debug logger
     */
    public void printTopology()
    {
        if (!log.isDebugEnabled())
            return;

        log.debug("Topology: [{}]", topology.size());
        for (TopologyConnection conn : topology.values())
        {
            log.debug(conn.toString());
        }
    }


    /**
     * Example: parent "A" and child "B" give the key "A;B"; ids containing ';' could collide.
     */
    private String buildConnectionKey(String parentDeviceId, String childDeviceId)
    {
        StringBuilder sb = new StringBuilder(30);

        sb.append(parentDeviceId);
        sb.append(';');
        sb.append(childDeviceId);

        return sb.toString();
    }


    private void markWholeTopologyForDeletion()
    {
        for (TopologyConnection conn : topology.values())
        {
            conn.setMarkedForDeletion(true);
        }
    }


    /**
     * A link never reported is simply removed; a reported one, changed (ADD) or not, becomes DEL so
     * the removal is sent.
     */
    private void applyDeletionMark()
    {
        Iterator<Map.Entry<String, TopologyConnection>> it = topology.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, TopologyConnection> entry = it.next();
            TopologyConnection conn = entry.getValue();

            if (conn.isMarkedForDeletion())
            {
                if (conn.getFlag() == ConnectionFlag.ADD && !conn.reported)
                {
                    log.debug("TopoMgr: connection {} removed", conn);
                    it.remove();
                }
                else
                {
                    log.debug("TopoMgr: connection {} marked for deletion", conn);
                    conn.setFlag(ConnectionFlag.DEL);
                }
            }
        }

        log.trace("TopoMgr: deletion flag applied for deleted connections");
    }


    // check if there is same content in both lists
    private boolean identicalAttrs(List<ConnectionAttr> attrs1, List<ConnectionAttr> attrs2)
    {
        // Order is ignored; duplicates can fool it, e.g. [x,x,y] and [x,y,y] compare equal.
        if (attrs1.size() != attrs2.size())
            return false; // both lists are not with same size => attributes were changed

        for (ConnectionAttr attr : attrs1)
        {
            if (!attrs2.contains(attr))
                return false; // content doesn't contains this attribute => attributes were changed
        }

        return true;
    }


    private void updateTopologyWithConnection(String parent, String child, List<ConnectionAttr> attrs)
    {
        String connKey = buildConnectionKey(parent, child);
        TopologyConnection conn = topology.get(connKey);

        if (conn != null)
        {
            if (conn.getFlag() == ConnectionFlag.NONE)
            {
                if (!identicalAttrs(attrs, conn.getAttrs()))
                {
                    // connection was reported before and has changed attributes
                    conn.setAttrs(attrs);
                    conn.setFlag(ConnectionFlag.ADD);
                    log.debug("TopoMgr: connection {} has modified attributes, set ADD flag", conn);
                }
                else
                {
                    // already reported connection was detected again, there is no change in topology
                    log.debug("TopoMgr: detected already reported connection {}, no change in topology", conn);
                }
            }
            else if (conn.getFlag() == ConnectionFlag.DEL)
            {
                // connection was deleted and reappeared, maybe with changed attributes
                conn.setFlag(identicalAttrs(attrs, conn.getAttrs()) ? ConnectionFlag.NONE : ConnectionFlag.ADD);
                conn.setAttrs(attrs);
                log.debug("TopoMgr: connection {} deleted and added again", conn);
            }
            else if (conn.getFlag() == ConnectionFlag.ADD)
            {
                // detected before but not yet reported connection was detected again
                log.debug("TopoMgr: not reported connection {} detected again, no change in topology", conn);
            }

            // removed connection is coming alive again
            conn.setMarkedForDeletion(false);
        }
        else
        {
            // new connection was appeared in topology
            conn = new TopologyConnection(parent, child, attrs, ConnectionFlag.ADD);
            topology.put(connKey, conn);
            log.debug("TopoMgr: connection {} added", conn);
        }
    }


    /**
     * Order matters: mark everything, unmark what the scan still sees, then turn the leftover
     * marks into removals.
     */
    private void updateWithNewTopology(List<Connection> connections)
    {
        markWholeTopologyForDeletion();

        for (Connection conn : connections)
        {
            updateTopologyWithConnection(conn.getSrc(), conn.getDest(), conn.getAttrs());
        }

        applyDeletionMark();

        updateTopologyInSyncFlag();
    }


    private void updateTopologyInSyncFlag()
    {
        boolean inSync = true;

        for (TopologyConnection conn : topology.values())
        {
            if (conn.getFlag() != ConnectionFlag.NONE)
            {
                inSync = false;
                break;
            }
        }

        // topology was in sync but has pending changes now => mark it out of sync
        if (topologyInSync && !inSync)
            topologyInSync = false;
    }


    public static void deinit()
    {
        instance = null;
    }
}
