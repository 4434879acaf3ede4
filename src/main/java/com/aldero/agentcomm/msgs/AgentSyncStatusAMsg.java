/*
 * Builds the periodic status report that is POSTed to the server, either for a single device or,
 * in concentrator mode, for every active device at once. buildMsgContent picks the shape by mode
 * and calls buildDeviceStatusJson for each device. That method gathers sync flags, the reporting
 * interval, upgrade and log state, firmware, statistics and alarms into one object. The URI and
 * user agent come from the agent's own device info passed to the base class, not from the listed
 * devices. The response is neither parsed nor checked.
 */
package com.aldero.agentcomm.msgs;

import com.aldero.agent.TopologyManager;
import com.aldero.agentcomm.AgentComm;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.DeviceStatus;
import com.aldero.agentcomm.model.Alarm;
import com.aldero.agentcomm.model.FirmwareInfo;
import com.aldero.agentcomm.model.StatParam;
import com.aldero.agentcomm.model.UpgradeStatus;

import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentSyncStatusAMsg extends AgentMsg
{
    private static final Logger log = LoggerFactory.getLogger(AgentSyncStatusAMsg.class.getName());

    List<DeviceStatus> devices;

    public AgentSyncStatusAMsg(List<DeviceStatus> devices,
                               AgentComm comm)
    {
        // Passes the agent's own DeviceInfo as the base-class dev, which prepareRequestMsg uses
        // for the URI and user agent.
        super(comm, comm.getDeviceInfo());

        this.devices = devices;
    }

    /**
     * The parameter dev is a DeviceStatus that hides the inherited DeviceInfo field of the same
     * name, so each dev. inside this method means the device being reported. A JSONException from
     * any put reaches the caller, which decides whether to drop the device or fail the whole
     * message.
     */
    private JSONObject buildDeviceStatusJson(DeviceStatus dev) throws JSONException
    {
        JSONObject mainObj = new JSONObject();
        JSONObject statusObj = new JSONObject();

        // status
        if ( comm.isConcentratorMode() ) {
            // Only in concentrator mode does each entry carry its own UUID and user agent, which
            // tells the devices in the array apart.
            statusObj.put("device_id", dev.getInfo().getUUID());
            statusObj.put("user_agent", dev.getInfo().getUserAgent());
        }

        // The reported interval is the sync interval plus the margin when on-demand reporting is
        // off, e.g. 300 + 30 = 330; with it on, just 300. A non-null per-device interval then
        // replaces either value outright.
        int interval = comm.getSettings().getSyncMsgInterval();
        if ( !comm.getSettings().isOnDemandReportingEnabled() ) {
            // add interval margin only when on demand reporting is not supported
            interval += comm.getSettings().getSyncMsgIntervalMargin();
        }

        if ( dev.getInterval() != null ) {
            interval = dev.getInterval();
        }

        statusObj.put("interval", interval);
        statusObj.put("config_in_sync", dev.getConfigInSync());
        statusObj.put("registration_in_sync", dev.getRegistrationInSync());

        // add topology in sync information
        if( TopologyManager.getInstance().isTopologyImplemented() ) {
            // In concentrator mode only the concentrator itself reports the real topology state,
            // and the other devices report true. The key is left out entirely when topology is not
            // implemented.
            if( comm.isConcentratorMode() ) {
                if( dev.isConcentrator() ) {
                    statusObj.put("topology_in_sync", TopologyManager.getInstance().isTopologyInSync() );
                }
                else {
                    statusObj.put("topology_in_sync", true );
                }
            }
            else {
                statusObj.put("topology_in_sync", TopologyManager.getInstance().isTopologyInSync() );
            }
        }

        UpgradeStatus status = dev.getLastUpgradeStatus();
        // A finished upgrade outcome is reported only while it has not yet been reported; NONE and
        // IN_PROGRESS are never sent.
        if ( !dev.getUpgradeStatusReported() &&
             status != UpgradeStatus.NONE &&
             status != UpgradeStatus.IN_PROGRESS )
        {
            statusObj.put("last_upgrade_status", status);
        }

        // The log counters are optional and are sent as strings when present.
        if (dev.getUnreadLogEntries() != null) {
            statusObj.put("unread_log_entries", dev.getUnreadLogEntries().toString() );
        }

        if (dev.getUnreadSevereLogEntries() != null) {
            statusObj.put("unread_severe_log_entries", dev.getUnreadSevereLogEntries().toString() );
        }

        mainObj.put("status", statusObj);

        // fw status
        JSONArray fwArray = new JSONArray();

        // The firmware key is always present, as an empty array when the device has no firmware
        // list.
        if (dev.getFirmwares() != null) {
            for (FirmwareInfo fw : dev.getFirmwares()) {
                JSONObject obj = new JSONObject();
                obj.put("module", fw.getModule());
                obj.put("type", fw.getType().toString());
                obj.put("version", fw.getVersion());

                fwArray.put(obj);
            }
        }

        mainObj.put("firmware", fwArray);

        // statistics
        if (dev.getStatistics() != null) {
            // Unlike firmware, statistics and alarms are left out entirely when their list is
            // null. Invalid entries are logged and skipped, so a list where every entry is invalid
            // gives an empty array.
            JSONArray statsArray = new JSONArray();

            for (StatParam stat : dev.getStatistics()) {
                if (!stat.isValid()) {
                    log.debug("Ignoring invalid StatParam: {}", stat.toString());
                    continue;
                }

                JSONObject obj = new JSONObject();
                obj.put("id", stat.getId());
                obj.put("value", stat.getValue());

                statsArray.put(obj);
            }

            mainObj.put("statistics", statsArray);
        }

        // alarms
        if (dev.getAlarms() != null) {
            JSONArray alarmsArray = new JSONArray();

            for (Alarm alarm : dev.getAlarms()) {
                if (!alarm.isValid()) {
                    log.debug("Ignoring invalid Alarm: {}", alarm.toString());
                    continue;
                }

                JSONObject obj = new JSONObject();
                obj.put("id", alarm.getId());
                obj.put("state", alarm.getState());
                obj.put("change_count", alarm.getChangeCount());

                alarmsArray.put(obj);
            }

            mainObj.put("alarms", alarmsArray);
        }

        return mainObj;
    }

    private String buildMsgContent() throws AgentException
    {
        // finally build content, based on operation mode

        if (comm.isConcentratorMode())
        {
            // Concentrator mode builds a JSON array of per-device objects. It skips inactive
            // devices and any device whose JSON build throws.
            JSONArray devArr = new JSONArray();

            for (DeviceStatus dev : devices)
            {
                if (!dev.getIsActive())
                {
                    // include only settings of active devices
                    continue;
                }

                try {
                    devArr.put(buildDeviceStatusJson(dev));
                } catch (JSONException e) {
                    // just ignore this device (if fields are not set)
                    log.debug("Cannot add device info, ignoring: {}", e.toString());
                }
            }

            // Reached when no device was active or every build failed, so an empty array is never
            // sent.
            if (devArr.length() == 0) {
                throw new AgentException("Json devices array is empty");
            }

            return devArr.toString();
        }
        else {
            try {
                // Single-device mode reports only the first entry, so devices must hold at least
                // one element. A JSONException here fails the whole message instead of skipping
                // the device.
                return buildDeviceStatusJson(devices.get(0)).toString();
            } catch (JSONException e) {
                log.debug(e.toString());
                throw new AgentException(e.getMessage());
            }
        }
    }

    public void prepareRequestMsg() throws AgentException
    {
        // Concentrator mode gives /<version>/devices/<uuid>/statusA and the other mode gives
        // /<version>/device/<uuid>/statusA, with the agent's own UUID either way.
        String uri = String.format("/%d/device%s/%s/statusA",
                AgentComm.HTTP_PROTOCOL_VERSION,
                (comm.isConcentratorMode() ? "s" : ""),
                dev.getUUID());

        setUri(uri);
        setPostRequestMethod();
        // Content must be set before the length is computed from its UTF-8 bytes. If
        // buildMsgContent throws, length, type, date and user agent stay unset.
        setMsgContent(buildMsgContent());
        setPropertyContentLength();
        setPropertyContentType(MsgContentType.JSON_UTF8);
        setPropertyDate();
        setPropertyUserAgent( dev.getUserAgent() );
    }

    public void parseResponseMsg(AgentResponse resp) throws AgentException
    {
        // do nothing
    }

    /**
     * Every response is accepted, and no code is checked.
     */
    public boolean validateResponseMsg(AgentResponse resp) throws AgentException
    {
        return true;
    }
}
