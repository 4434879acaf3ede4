/*
 * Defines the device data layer the agent queries for device lists, parameters, statistics,
 * alarms, logs, firmware and topology, and through which it requests reboot, factory reset,
 * upgrade and command execution. Every method here throws AgentDDLNotImplementedException, so a
 * subclass overrides only what its device supports. Callers such as the agent's status refresh
 * catch that exception and skip the matching field. Implementations report a failed query or
 * action with AgentDDLExecutionException.
 */
package com.aldero.agent;

import com.aldero.agentcomm.model.Alarm;
import com.aldero.agentcomm.model.ConfigParam;
import com.aldero.agentcomm.model.Connection;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.model.FirmwareInfo;
import com.aldero.agentcomm.model.FirmwareUpgradeInfo;
import com.aldero.agentcomm.model.Interface;
import com.aldero.agentcomm.model.Log;
import com.aldero.agentcomm.model.StatParam;
import com.aldero.agentcomm.model.UnreadLogEntriesState;
import com.aldero.agentcomm.model.UpgradeStatusInfo;

import java.util.Date;
import java.util.List;

/**
 * Declared abstract although no method is abstract, so it can be used only through a subclass.
 */
public abstract class AgentDDL {
    
    /**
     * Used in concentrator mode to rebuild the device list. Returned devices are matched by device
     * ID: known ones are marked active and unknown ones are added. A null return adds nothing and
     * leaves only the concentrator active.
     */
    public List<DeviceInfo> getConnectedDevices() 
            throws AgentDDLNotImplementedException, 
            AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }    
    
    public List<Interface> getInterfaces(String deviceId) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
    
    public String getCapabilityFile(String deviceId) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
    
    public List<ConfigParam> getParameters(String deviceId) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
    
    /**
     * Any non-null, non-empty list marks the device's configuration as out of sync on the next
     * report; the values themselves are not sent.
     */
    public List<ConfigParam> getChangedParameters(String deviceId) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }

    public void confirmConfigChange(String deviceId)
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }

    public boolean setParameters(String deviceId, List<ConfigParam> params) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
    
    /**
     * Stored on the device's status for each active device before every synchronous status
     * message.
     */
    public List<StatParam> getStatistics(String deviceId) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
    
    public List<Alarm> getAlarms(String deviceId) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    } 
    
    /**
     * Stored on the device status each report; getUnreadSevereLogState below fills the separate
     * severe-entry field.
     */
    public UnreadLogEntriesState getUnreadLogsState(String deviceId) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
    
    public UnreadLogEntriesState getUnreadSevereLogState(String deviceId) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }    
    
    public List<Log> getLogs(String deviceId, Date startTime, Date endTime)
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
    
    public void factoryReset(String deviceId)
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
    
    public boolean isFactoryResetAvailable(String deviceId) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
     
    public void reboot(String deviceId)
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
    
    public boolean isRebootAvailable(String deviceId) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }     
    
    /**
     * The returned list replaces the device status's firmware list on every report.
     */
    public List<FirmwareInfo> getFirmwareInfo(String deviceId) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
    
    public void upgradeFirmware(String deviceId, FirmwareUpgradeInfo info)
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {    
        throw new AgentDDLNotImplementedException();
    }
    
    /**
     * The agent calls getStatus() on the returned object directly, so an implementation that does
     * not throw must return a non-null value.
     */
    public UpgradeStatusInfo getUpgradeStatus(String deviceId) 
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
    
    public List<Connection> getTopology()
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
    
    public CommandResultStatus executeCommand(String command, String output)
            throws AgentDDLNotImplementedException, AgentDDLExecutionException {
        throw new AgentDDLNotImplementedException();
    }
}
