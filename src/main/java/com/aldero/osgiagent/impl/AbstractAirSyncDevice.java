/*
 * Base for devices reported to AirSync. It holds device info built from the constructor arguments,
 * the last config list sent to AirSync with an in-sync flag, a registration flag, and three
 * firmware version strings. The accessors for device info, sync flag and last-sent config are
 * final. The parameter, statistics and upgrade-status operations throw
 * AgentDDLNotImplementedException until a subclass overrides them. Equality and hash code depend
 * only on devInfo and the exact runtime class, so sync state and firmware strings never affect
 * them.
 */
package com.aldero.osgiagent.impl;

import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.model.ConfigParam;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.model.FirmwareInfo;
import com.aldero.agentcomm.model.FirmwareType;
import com.aldero.agentcomm.model.StatParam;
import com.aldero.agentcomm.model.UpgradeStatusInfo;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAirSyncDevice implements AirSyncDevice {

    private static Logger log = LoggerFactory.getLogger(AbstractAirSyncDevice.class.getName());

    protected DeviceInfo devInfo;
    
    /*
     * List of config parameters last sent to AirSync
     */
    protected List<ConfigParam> lastSentConfigToAirSync;
    
    /*
     * Indicator to monitor if AirSync's device state is in sync with the agent, i.e.
     * its latest config is in sync with the agent's.
     */
    protected boolean configInSyncWithAirSync;

    /**
     * No constructor sets this, so a device starts unregistered until setDevRegistered is called.
     */
    protected boolean devRegistered;

    protected String runningFw;
    protected String primaryFw;
    protected String standbyFw;


    
    public AbstractAirSyncDevice(String deviceId, String deviceName,
			int devModelId, int ifaceVer) 
	{
    	// hashCode and equals use only this object.
    	this.devInfo = new DeviceInfo(deviceId, deviceName, devModelId, ifaceVer);
    	// A new device counts as out of sync until asSetConfigInSync marks it;
    	// lastSentConfigToAirSync stays null until asSetLastSentConfig is called.
    	configInSyncWithAirSync = false;
    	runningFw = primaryFw = standbyFw = null;
		
	}

    public boolean isDevRegistered() {
    	return devRegistered;
    }
    
    public String getRunningFirmware() {
    	return runningFw;
    }
    
    public String getPrimaryFirmware() {
    	return primaryFw;
    }
    
    public String getStandbyFirmware() {
    	return standbyFw;
    }
    
    public void setDevRegistered(boolean devRegistered) {
		this.devRegistered = devRegistered;
	}
    
    public void setRunningFirmware(String runningFw) {
    	this.runningFw = runningFw;
    }
    
    public void setPrimaryFirmware(String primaryFw) {
    	this.primaryFw = primaryFw;
    }
    
    public void setStandbyFirmware(String standbyFw) {
    	this.standbyFw = standbyFw;
    }
    
	/* (non-Javadoc)
	 * @see com.aldero.osgiagent.impl.AirSyncDevice#asGetDevInfo()
	 */
	@Override
	public final DeviceInfo asGetDevInfo() {
		return this.devInfo;
	}

	
	@Override
	public final boolean asIsConfigInSync() {
		return configInSyncWithAirSync;
	}


	@Override
	public final void asSetConfigInSync(boolean configInSyncWithAirSync) 
	{
		log.trace("Setting configInSyncWithAirSync to {} for {}", configInSyncWithAirSync, this);
		this.configInSyncWithAirSync = configInSyncWithAirSync;
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.aldero.osgiagent.impl.AirSyncDevice#asGetLastSentConfig()
	 */
	@Override
	public final List<ConfigParam> asGetLastSentConfig() {
		// Returns the stored list itself, null before any asSetLastSentConfig call, so the caller
		// shares it with this device.
		return lastSentConfigToAirSync;
	}


	/* (non-Javadoc)
	 * @see com.aldero.osgiagent.impl.AirSyncDevice#asSetLastSentConfig(java.util.List)
	 */
	@Override
	public final void asSetLastSentConfig(List<ConfigParam> lastSentConfigToAirSync) {
		// The reference is stored as given, so later changes the caller makes to that list show up
		// here.
		this.lastSentConfigToAirSync = lastSentConfigToAirSync;
	}


	@Override
	public List<ConfigParam> asGetParameters() throws AgentDDLNotImplementedException, AgentDDLExecutionException 
	{
		// Default for devices that cannot report parameters; subclasses that can must override
		// this.
		throw new AgentDDLNotImplementedException();
	}
    
    
    @Override
	public boolean asSetParameters(List<ConfigParam> params) throws AgentDDLNotImplementedException, AgentDDLExecutionException 
	{	
		throw new AgentDDLNotImplementedException();	
	}

	@Override
	public List<StatParam> asGetStatistics() throws AgentDDLNotImplementedException, AgentDDLExecutionException 
	{
		throw new AgentDDLNotImplementedException();
	}

	@Override
    public List<FirmwareInfo> getFirmwareInfo() throws AgentDDLNotImplementedException, AgentDDLExecutionException 
    {
    	// Entries come in the order running, primary, standby, each added only when its string is
    	// set; primary is reported as FirmwareType.ACTIVE. With only running and standby set the
    	// list has two entries, and with none set it is empty.
    	List<FirmwareInfo> fws = new LinkedList<FirmwareInfo>();
    	
    	if(runningFw != null) {
    		fws.add(new FirmwareInfo(FirmwareType.RUNNING, "running_fw", runningFw));
    	}

    	if(primaryFw != null) {
    		fws.add(new FirmwareInfo(FirmwareType.ACTIVE, "primary_fw", primaryFw));    		
    	}

    	if(standbyFw != null) {
    		fws.add(new FirmwareInfo(FirmwareType.STANDBY, "standby_fw", standbyFw));
    	}
        
        return fws;

    }
    
    @Override
	public UpgradeStatusInfo getUpgradeStatus() throws AgentDDLNotImplementedException, AgentDDLExecutionException {
		throw new AgentDDLNotImplementedException();
	}


	@Override
	public int hashCode() {
		// Only devInfo is appended, matching equals, so equal devices always get equal hash codes;
		// 17 and 37 are the builder's odd seed and multiplier.
		return new HashCodeBuilder(17, 37).
	       append(this.devInfo).
	       toHashCode(); 
	}


	@Override
	public boolean equals(Object obj) {
	if( obj == null ) {
        return false;
    }
    if( obj == this ) {
        return true;
    }
    // Comparing exact classes instead of using instanceof keeps instances of different subclasses
    // unequal even with the same devInfo, which keeps equals symmetric.
    if( obj.getClass() != getClass() ) {
        return false;
    }
    AbstractAirSyncDevice rhs = (AbstractAirSyncDevice)obj;
    // EqualsBuilder compares devInfo with its own equals and treats two null values as equal.
    return new EqualsBuilder()
                  .append(this.devInfo, rhs.devInfo)
                  .isEquals();
	}
    


}
