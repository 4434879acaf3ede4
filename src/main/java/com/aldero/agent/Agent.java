/*
 * Runs a background thread that reports the status of the concentrator and its connected devices
 * to the cloud and queues the tasks the cloud sends back. Each pass of run() first writes a
 * diagnostic dump when a "./dump" trigger file exists. When the comm layer says a sync is due, or
 * one was forced, it refreshes device data from the AgentDDL, sends a synchronous status message,
 * and hands each task in a 200 reply to the TaskManager. Between passes the thread waits on its
 * own monitor, so forceSyncMsg() and terminate() can wake it with notify(). The loop holds that
 * monitor except while waiting, so the synchronized send methods run only between reporting
 * passes. Device and topology state live in the DeviceManager and TopologyManager singletons,
 * which terminate() clears.
 */
package com.aldero.agent;

import com.aldero.agentcomm.AgentComm;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMode;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.AgentSettings;
import com.aldero.agentcomm.DeviceStatus;
import com.aldero.agentcomm.model.Alarm;
import com.aldero.agentcomm.model.ConfigParam;
import com.aldero.agentcomm.model.ConnectionFlag;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.model.Notification;
import com.aldero.agentcomm.model.UpgradeStatus;
import com.aldero.agentcomm.tasks.TaskId;
import com.aldero.agentcomm.utils.DateUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Agent extends Thread {
    
    private static final Logger log = LoggerFactory.getLogger(
            Agent.class.getName());
        
    private final AgentComm comm;
    private final AgentDDL ddl;
    private final TaskManager taskMgr;
    
    /**
     * Wall-clock millis of the last report answered with 200 or 204; stays 0 until the first one
     * succeeds and is shown in the dump.
     */
    private long lastSyncMsg = 0;
    /**
     * Together with everConnectedToServer, decides whether a success is logged as the first
     * connection or as a resumed one, and whether a failure is logged at info.
     */
    private boolean connectedToServer = false;
    private boolean everConnectedToServer = false;
    /**
     * Set by forceSyncMsg() and cleared by the loop before reporting, so a request made while the
     * loop is busy is still seen on the next pass.
     */
    private boolean forceSyncMsg;
    /**
     * Lets the very first failure be logged at info even though no connection was ever made.
     */
    private boolean firstErrorMsgPrinted = false;

    /**
     * Becomes true only when run() starts, so the send methods reject calls made before the thread
     * is started.
     */
    private volatile boolean running;  // lock held by thread's object
    
    /**
     * Builds the comm layer, which may throw. It then registers dev as the first DeviceManager
     * entry, which getConcentratorDeviceStatus() reads back as index 0. Finally it initialises the
     * TaskManager. The thread itself is not started here.
     */
    public Agent(AgentMode mode, DeviceInfo dev, AgentSettings settings, 
            AgentDDL ddl) throws AgentException {
        
        setName("Agent");
        comm = new AgentComm(mode, dev, settings);
        this.ddl = ddl;
        
        // add default device info as concentrator
        DeviceManager.getInstance().add(new DeviceStatus(dev, true));
        
        // instantiate components and start them
        taskMgr = new TaskManager(this);
        taskMgr.init(10);

        // Until run() sets this, sendAlarms, sendNotifications and forceSyncMsg refuse or ignore
        // calls.
        running = false;
        forceSyncMsg = false;
    }
    
    public boolean isConcentratorMode() {
        return comm.isConcentratorMode();
    }
    
    public AgentComm getComm() {
        return comm;
    }

    public AgentDDL getDDL() {
        return ddl;
    }
        
    /**
     * Refreshes one device's fields from the DDL. Each query has its own try block, so a method
     * the DDL does not override, or one that fails, leaves only that field unchanged while the
     * others still update.
     */
    private void updateDevStatus(DeviceStatus dev) {
        
        // Update config_in_sync
        if (dev.getConfigInSync()) {
            try {
                List<ConfigParam> changedParams = ddl.getChangedParameters(
                        dev.getInfo().getDeviceId());
                // The flag only moves from true to false here; a null or empty list leaves it as
                // it was, and nothing in this method sets it back to true.
                if (changedParams != null && !changedParams.isEmpty()) {
                    // parameters are not in sync, send changed ones in sync message
                    // don't bother with values, cloud will ask for parameters 
                    // in task getParameters anyway
                    dev.setConfigInSync(false);
                }
            } catch (AgentDDLNotImplementedException e) {
                // nothing to do
            } catch (AgentDDLExecutionException e) {
                log.debug("DDL: {}", e.toString());
            }
        }
        
        // Update last_upgrade_state
        try {
            String id = dev.getInfo().getDeviceId();
            UpgradeStatus status = ddl.getUpgradeStatus(id).getStatus();
            dev.setLastUpgradeStatus(status);            
        } catch (AgentDDLNotImplementedException e) {
            // nothing to do
        } catch (AgentDDLExecutionException e) {
            log.debug("DDL: {}", e.toString());
        }     
        
        // Update list of unread logs
        try {
            dev.setUnreadLogEntries(ddl.getUnreadLogsState(
                    dev.getInfo().getDeviceId()));
        } catch (AgentDDLNotImplementedException e) {
            // nothing to do
        } catch (AgentDDLExecutionException e) {
            log.debug("DDL: {}", e.toString());
        }
        
        // Update list of unread severe logs
        try {
            dev.setUnreadSevereLogEntries(ddl.getUnreadSevereLogState(
                    dev.getInfo().getDeviceId()));
        } catch (AgentDDLNotImplementedException e) {
            // nothing to do
        } catch (AgentDDLExecutionException e) {
            log.debug("DDL: {}", e.toString());
        }
                
        // Update list of availability, current and old firmware versions
        try {
            dev.setFirmwares(ddl.getFirmwareInfo(dev.getInfo().getDeviceId()));
        } catch (AgentDDLNotImplementedException e) {
            // nothing to do
        } catch (AgentDDLExecutionException e) {
            log.debug("DDL: {}", e.toString());
        }         

        // Update list of statistic values
        try {
            dev.setStatistics(ddl.getStatistics(dev.getInfo().getDeviceId()));
        } catch (AgentDDLNotImplementedException e) {
            // nothing to do
        } catch (AgentDDLExecutionException e) {
            log.debug("DDL: {}", e.toString());
        }  

        // Update list of alarms
        try {
            dev.setAlarms(ddl.getAlarms(dev.getInfo().getDeviceId()));
        } catch (AgentDDLNotImplementedException e) {
            // nothing to do
        } catch (AgentDDLExecutionException e) {
            log.debug("DDL: {}", e.toString());
        }  
    }
    
    /**
     * In concentrator mode the device list is rebuilt first so the active flags are current. Then
     * only active devices are refreshed, but the full list, inactive entries included, is sent.
     */
    private AgentResponse sendSynchronousStatusMsg() throws AgentException {
        // get list of connected devices from DDL
        if (isConcentratorMode()) {
            // getConnectedDevices is not caught in updateDeviceList, so in concentrator mode the
            // DDL must implement it or every report aborts with an exception here.
            DeviceManager.getInstance().updateDeviceList(ddl);
        }
        
        // update status of all active devices
        for (DeviceStatus devStatus: 
                DeviceManager.getInstance().getDevices()) {
            // Inactive devices keep whatever values they had from earlier reports.
            if (devStatus.getIsActive()) {
               updateDevStatus(devStatus);
            }
        }
        
        // Update topology
        TopologyManager.getInstance().updateTopology(this);
        
        return comm.sendSynchronousStatus(
                DeviceManager.getInstance().getDevices());
    }
    
    private void parseSynchronousStatusMsg(AgentResponse resp) 
            throws AgentException {
        // Only 200 carries tasks; a 204 is accepted by the caller but nothing is parsed.
        if (resp.checkResponseCode(200)) {
            // respCode == 200 means response contains tasks to do
            
            // since cloud has just now acknowledged in-sync statuses, mark
            // them as reported
            for (DeviceStatus status : 
                    DeviceManager.getInstance().getDevices()) {
                if (status.getIsActive()) {
                    // Done before the JSON is parsed, so the flags are set even if the task list
                    // turns out to be malformed.
                    status.setReportedInSyncMsg(true);
                }
            }
            
            // parse tasks and add them to the queue
            String json = resp.getContent();
            // A 200 with no content simply queues no tasks.
            if (json != null) {
                
                try {
                    JSONTokener tokener = new JSONTokener(json);         
                    JSONObject obj = new JSONObject(tokener);
                    // A body without a "tasks" array raises JSONException, which is rethrown as a
                    // report failure.
                    JSONArray array = obj.getJSONArray("tasks");
                    for (int i = 0; i < array.length(); ++i) {
                        
                        // parse task ID
                        String taskId = array.getJSONObject(i)
                                .getString("task_id");
                                
                        
                        // parse specific device
                        String deviceId = null;
                        String uuid = null;
                        // In concentrator mode the task's device_id holds a UUID that is resolved
                        // to the device ID. For example, {"task_id":"t1","device_id":"u7"} finds
                        // the entry whose UUID is "u7" and queues TaskId("t1", its device ID,
                        // "u7"). An unknown UUID throws and stops the loop, but tasks already
                        // added stay queued. Outside concentrator mode every task targets the
                        // concentrator.
                        if (isConcentratorMode()) {
                            // find device with given device id
                            uuid = array.getJSONObject(i)
                                .getString("device_id");
                            deviceId = DeviceManager.getInstance().
                                getDeviceStatusByUUID(uuid).getInfo().getDeviceId();
                        } else {
                            // get concentrator's device id
                            uuid = DeviceManager.getInstance().
                                getConcentratorDeviceStatus().getInfo().getUUID();
                            deviceId = DeviceManager.getInstance().
                                getConcentratorDeviceStatus().getInfo().getDeviceId();
                        }
                        
                        taskMgr.addTask(new TaskId(taskId, deviceId, uuid));
                    }
                } catch (JSONException e) {
                    // Wrapping keeps the JSON library's exception type out of callers, which see
                    // only AgentException.
                    throw new AgentException(e.toString());
                }            
            }                                  
        }
    }
    
    private boolean statusRequested() {
        // The trigger path is relative to the process's working directory.
        return Files.exists(Paths.get("./dump"));
    }
    
    private void writeStatusToFile() {

        // if request is serviced, remove trigger
        try {
            // Deleting the trigger first makes one request produce one dump; if deletion fails,
            // the error is ignored and the trigger stays, so a dump is appended on every pass.
            Files.delete(Paths.get("./dump"));
        } catch (IOException ex) {
        }
        
        StringBuilder sb = new StringBuilder(512);
        
        // dump sys info
        sb.append("Time: ");
        sb.append(String.format("%s\n", DateUtil.buildGmtDateString(new Date())));
        sb.append("Agent: ");
        sb.append(String.format("%s\n", Version.getSDKVersion()));
        AgentSettings settings = comm.getSettings();
        sb.append("Agent settings: ");
        // In on-demand mode the sync interval is printed as "n/a" instead of its value.
        sb.append(String.format(
                "server=%s:%d, secureConn=%b, cloudReportingMode=%s " +
                "syncMsgInterval=%s, activationCode=%s\n", 
                settings.getServerHost(), settings.getServerPort(), 
                settings.getUseSecureConn(), 
                settings.isOnDemandReportingEnabled() ? 
                "ON_DEMAND" : "PERIODIC",
                settings.isOnDemandReportingEnabled() ? 
                "n/a" : String.valueOf(settings.getSyncMsgInterval()),
                settings.getActivationCode()));
        
        // dump devices
        List<DeviceStatus> devices = DeviceManager.getInstance().getDevices();
        sb.append("Devices:\n");
        // Lists every known device, inactive ones included.
        for (DeviceStatus ds : devices) {
            sb.append(String.format("> did=%s uuid=%s capFile=%s isActive=%b\n",
                    ds.getInfo().getDeviceId(), ds.getInfo().getUUID(), 
                    ds.getInfo().getUserAgent(), ds.getIsActive()));
        }        
        
        // dump topology
        Map<String, TopologyManager.TopologyConnection> topology = 
                TopologyManager.getInstance().getTopology();
        sb.append("Topology:\n");        
        // A null topology still prints the header, with no entries.
        if (topology != null) {
            for (TopologyManager.TopologyConnection tc : topology.values()) {
                // ADD maps to "add", DEL to "del", and any other flag to "none".
                sb.append(String.format("> parent=%s child=%s connFlag=%s\n", 
                        tc.getParent(), tc.getChild(),
                        tc.getFlag() == ConnectionFlag.ADD ? "add" : 
                        tc.getFlag() == ConnectionFlag.DEL ? "del" : "none"));
            }
        }
        
        // dump last actions
        sb.append("Last actions:\n");
        // Before the first successful report this formats the epoch value 0.
        sb.append(String.format("> SyncMessage:         %s\n", 
                DateUtil.buildGmtDateString(lastSyncMsg)));
        sb.append(String.format("> GetActivationCode:   %s\n", 
                taskMgr.getLastGetActivationCode()));
        sb.append(String.format("> GetTopology:         %s\n", 
                taskMgr.getLastGetTopology()));
        sb.append(String.format("> GetChangedTopology:  %s\n", 
                taskMgr.getLastGetChangedTopology()));
        sb.append(String.format("> GetParameters:       %s\n", 
                taskMgr.getLastGetParameters()));
        sb.append(String.format("> SetParameters:       %s\n", 
                taskMgr.getLastSetParameters()));
        sb.append("\n");
        
        // dump statuses
        String statusMsg = sb.toString();
        
        // write additional info to file
        final Path filePath = Paths.get("./dump.txt");
        BufferedWriter writer = null;
        try {
            // CREATE plus APPEND makes repeated dumps accumulate in one dump.txt instead of
            // overwriting it.
            writer = Files.newBufferedWriter(filePath, 
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            writer.write(statusMsg, 0, statusMsg.length());
        } catch (IOException e) {
            // Write failures are only logged at debug, so a missing dump gives no visible error at
            // info level.
            log.debug("Couldn't write status message to file: {}", e.toString());
        } finally {
            // Closing in finally releases the file handle even when the write fails.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Reports once and throws on any reply other than 200 or 204, which the run loop catches.
     * Being synchronized, a direct call waits for the loop to be waiting.
     */
    public synchronized void performReportToCloud() throws AgentException {

        AgentResponse resp = sendSynchronousStatusMsg();
        
        int respCode = resp.getRespCode();
        // lastSyncMsg is set before parsing, so a malformed task list still counts as a sync time.
        // The connected flags are updated only if parsing succeeds.
        if (respCode == 204 || respCode == 200) {
            // mark now as last sync msg
            lastSyncMsg = System.currentTimeMillis();
            
            // parse response
            parseSynchronousStatusMsg(resp);              

            // Picks the message from the flags: no success yet gives "first time", and a previous
            // failure gives "resumed".
            if (!everConnectedToServer) {
                log.info("Successfully connected to server for a first time.");
            } else if (!connectedToServer) {
                log.info("Connection to server resumed.");
            }                
            
            connectedToServer = true;
            everConnectedToServer = true;
        } else {
            // any other response code is treated as an error
            throw new AgentException(String.format("HTTP response code: %d", 
                    respCode));
        }        
    }
    
    /**
     * Sends on behalf of the device the comm layer was built with.
     */
    public synchronized AgentResponse sendAlarms(List<Alarm> alarms) 
            throws AgentException {
        return sendAlarms(alarms, comm.getDeviceInfo());
    }
    
    /**
     * Send alarms on a given device.
     * 
     * @param alarms list of alarms
     * @param dev device
     * @return agent response
     * @throws AgentException when agent thread is not running
     */
    public synchronized AgentResponse sendAlarms(List<Alarm> alarms, 
            DeviceInfo dev) throws AgentException {
        // Checked under the same monitor the run loop holds, so this runs only while the loop is
        // waiting or after it has exited.
        if (!running) {
            throw new AgentException("Agent not running!"); 
        }
        return comm.sendAsynchronousAlarms(alarms, dev);      
    }
    
    public synchronized AgentResponse sendNotifications(
            List<Notification> notifications) throws AgentException {
        // Defaults to the comm layer's own device, as sendAlarms does.
        return sendNotifications(notifications, comm.getDeviceInfo());
    }      
    
    /**
     * Send notifications on a given device.
     * 
     * @param notifications list of notifications
     * @param dev device
     * @return agent response
     * @throws AgentException when agent thread is not running
     */
    public synchronized AgentResponse sendNotifications(
            List<Notification> notifications, DeviceInfo dev) throws AgentException {
        // Same running check as sendAlarms: calls before start() or after terminate() throw.
        if (!running) {
            throw new AgentException("Agent not running!"); 
        }
        return comm.sendAsynchronousNotifications(notifications, dev);         
    }    
    
    public synchronized void forceSyncMsg() {
        // Ignored unless running; notify() wakes the loop from its wait, and the flag makes it
        // send even if the comm layer says no sync is due.
        if (running) {
            log.debug("Forcing sync msg");
            forceSyncMsg = true;
            notify();
        }
    }

    /**
     * Must be called after run() has started, since run() sets running to true on entry. The
     * notify wakes the waiting loop, which then sees running false and exits. The manager
     * singletons are cleared, so a later getInstance() starts with an empty device list.
     */
    public synchronized void terminate() {
        running = false;
        notify();
        taskMgr.deinit();
        TopologyManager.deinit();
        DeviceManager.deinit();
    }
    
    public void printInfo() {
        log.debug("SDK version: {}", getSDKVersion());
        comm.printInfo();
    }
    
    public static String getSDKVersion() {
        return Version.getSDKVersion();
    }
    
    @Override
    public void run() {
        // Set before taking the monitor so a concurrent send is accepted as soon as the thread is
        // live.
        running = true;
        
        synchronized (this) {
            // The monitor is held for the whole loop and released only inside wait().
            while (running) {
                // dump status to file if requested
                if (statusRequested()) {
                    writeStatusToFile();
                }
                
                // sync message
                if (comm.isReadyToSendSyncStatus() || forceSyncMsg) {
                    forceSyncMsg = false;
                    
                    try {
                        performReportToCloud();
                    } catch (Exception e) {
                        // Info is logged only on the first failure ever or on a drop from
                        // connected. For example, fail, fail, success, fail logs info, then trace
                        // only, then "first time", then info again.
                        if (connectedToServer || !firstErrorMsgPrinted) {
                            log.info("Problem with connection to server: {}", 
                                    e.getMessage());
                            firstErrorMsgPrinted = true;
                        }
                        connectedToServer = false;
                        log.trace("Ex[sync_msg]:", e);
                    }                    
                } 
                
                try {
                    // sleep for some time or wakeup if notify/notifyAll is called, must be in sync block since it uses notifier's object's lock
                    long timeout = comm.getMillisToNextSyncStatus();
                    log.debug("Waiting timeout={} [ms] or for notify/notifyAll", timeout);
                    // A zero or negative timeout skips waiting and loops at once; wait(0) would
                    // instead block until a notify.
                    if (timeout > 0) {
                        wait(timeout);
                    }
                } catch (InterruptedException ex) {
                    // An interrupt ends the loop the same way terminate() does, but leaves the
                    // singletons and task manager as they are.
                    running = false;
                }
            }            
        }        
    }
}
