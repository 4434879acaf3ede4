/*
 * Tracks the agent's per-device state. A fixed DeviceInfo and concentrator flag sit beside mutable
 * sync, upgrade and registration flags and the latest log, firmware, statistic and alarm data.
 * Reboot and factory reset work in two steps: the schedule methods only set a flag, and the
 * perform methods call the AgentDDL with the device id. The perform methods return true when the
 * call completes and false when the DDL throws either of its two exception types.
 */
package com.aldero.agentcomm;

import com.aldero.agent.AgentDDL;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.model.Alarm;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.model.FirmwareInfo;
import com.aldero.agentcomm.model.StatParam;
import com.aldero.agentcomm.model.UnreadLogEntriesState;
import com.aldero.agentcomm.model.UpgradeStatus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceStatus {

	private static final Logger log = LoggerFactory.getLogger(DeviceStatus.class.getName());

	private final DeviceInfo info;
	private boolean isActive;
	/**
	 * Integer rather than int, so null can mean that no interval has been assigned; the
	 * constructor leaves it null.
	 */
	private Integer interval;
	private boolean configInSync;
	private boolean reportedInSyncMsg;
	private boolean upgradeStatusReported;
	private UpgradeStatus lastUpgradeStatus;
	// Registration is in sync with CMMS
	private boolean registrationInSync;
	// Unread log entries across all levels
	private UnreadLogEntriesState unreadLogEntries;
	// Unread log entries, severe levels
	private UnreadLogEntriesState unreadSevereLogEntries;
	// Firmwares available for this device
	private List<FirmwareInfo> firmwares;
	// Periodic statistics
	private List<StatParam> statistics;
	// Latched alarming conditions
	private List<Alarm> alarms;
	// Flag indicating whether initial config has been sent to the device  
	private boolean initialConfigSent;
	/*
	 * Indicates that the device has received an instruction to reboot and should be
	 * processed on one of next inSync messages.
	 */
	private boolean deviceRebootScheduled;
	private boolean factoryResetScheduled;
	/**
	 * Fixed at construction and has no setter.
	 */
	private final boolean isConcentrator;

	public DeviceStatus(DeviceInfo info) {
		// Delegates with false, so a device created this way is not a concentrator.
		this(info, false);
	}

	public DeviceStatus(DeviceInfo info, boolean isConcentrator) {

		this.info = info;
		
		// A new device starts active, with config, sync-message reporting, upgrade reporting and
		// registration all not yet in sync. The upgrade status starts as NONE. The log states and
		// lists stay null until their setters are called.
		this.isActive = true;
		this.configInSync = false;
		this.reportedInSyncMsg = false;
		this.upgradeStatusReported = false;
		this.lastUpgradeStatus = UpgradeStatus.NONE;
		this.registrationInSync = false;
		this.isConcentrator = isConcentrator;
	}

	public DeviceInfo getInfo() {
		return this.info;
	}

	public boolean getIsActive() {
		return this.isActive;
	}

	/**
	 * Returns null when no interval has been set.
	 */
	public Integer getInterval() {
		return this.interval;
	}

	public boolean getConfigInSync() {
		return this.configInSync;
	}

	public boolean getReportedInSyncMsg() {
		return this.reportedInSyncMsg;
	}

	public boolean getUpgradeStatusReported() {
		return this.upgradeStatusReported;
	}

	public UpgradeStatus getLastUpgradeStatus() {
		return this.lastUpgradeStatus;
	}

	public boolean getRegistrationInSync() {
		return this.registrationInSync;
	}
	
	public UnreadLogEntriesState getUnreadLogEntries() {
		return this.unreadLogEntries;
	}
	
	public UnreadLogEntriesState getUnreadSevereLogEntries() {
		return this.unreadSevereLogEntries;
	}
	
	/**
	 * Returns the stored list reference without copying, so changes made by the caller are seen by
	 * this object.
	 */
	public List<FirmwareInfo> getFirmwares() {
		return this.firmwares;
	}
	
	public List<StatParam> getStatistics() {
		return this.statistics;
	}
	
	public List<Alarm> getAlarms() {
		return this.alarms;
	}

	/**
	 * Returns the same field as getConfigInSync().
	 */
	public boolean isConfigInSync() {
		return this.configInSync;
	}
	
	public boolean isInitialConfigSent() {
		return this.initialConfigSent;
	}
	
	public boolean isDeviceRebootScheduled() {
		return this.deviceRebootScheduled;
	}
	
	public boolean isFactoryResetScheduled() {
		return this.factoryResetScheduled;
	}
	
	public boolean isConcentrator() {
		return this.isConcentrator;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public void setInterval(Integer interval) {
		this.interval = interval;
	}

	public void setConfigInSync(boolean configInSync) {
		this.configInSync = configInSync;
	}

	public void setReportedInSyncMsg(boolean reported) {
		this.reportedInSyncMsg = reported;
	}

	public void setUpgradeStatusReported(boolean upgradeStatusReported) {
		this.upgradeStatusReported = upgradeStatusReported;
	}

	public void setLastUpgradeStatus(UpgradeStatus lastUpgradeStatus) {
		this.lastUpgradeStatus = lastUpgradeStatus;
	}

	public void setRegistrationInSync(boolean registrationInSync) {
		this.registrationInSync = registrationInSync;
	}
	
	public void setUnreadLogEntries(UnreadLogEntriesState unreadLogEntries) {
		this.unreadLogEntries = unreadLogEntries;
	}
	
	public void setUnreadSevereLogEntries(UnreadLogEntriesState unreadSevereLogEntries) {
		this.unreadSevereLogEntries = unreadSevereLogEntries;
	}
	
	public void setFirmwares(List<FirmwareInfo> firmwares) {
		this.firmwares = firmwares;
	}
	
	public void setStatistics(List<StatParam> statistics) {
		this.statistics = statistics;
	}
	
	public void setAlarms(List<Alarm> alarms) {
		this.alarms = alarms;
	}
	
	public void setInitialConfigSent(boolean initialConfigSent) {
		this.initialConfigSent = initialConfigSent;
	}
	
	/**
	 * Only sets the flag and does not contact the device; performDeviceReboot carries out the
	 * action.
	 */
	public void scheduleDeviceReboot() {
		log.debug("Scheduling device reboot: {}", this.toString());
		this.deviceRebootScheduled = true;
	}
	
	/**
	 * Passes the device id from info to the DDL. A call that returns normally gives true.
	 * Not-implemented and execution failures are logged at debug and give false. Other runtime
	 * exceptions propagate to the caller.
	 */
	public boolean performDeviceReboot(AgentDDL ddl) {
		
		log.debug("Rebooting device: {}", this.toString());
		try {
			ddl.reboot(this.info.getDeviceId());
			return true;
		} catch (AgentDDLNotImplementedException e) {
			log.debug("Cannot perform device reboot: {}", e.toString());
		} catch (AgentDDLExecutionException e) {
			log.debug("Cannot perform device reboot: {}", e.toString());
		}
		return false;
	}

	/**
	 * Like scheduleDeviceReboot, this only records the request for a later performFactoryReset
	 * call.
	 */
	public void scheduleFactoryReset() {
		log.debug("Scheduling factory reset: {}", this.toString());
		this.factoryResetScheduled = true;
	}
	
	/**
	 * Same outcome rules as performDeviceReboot: true on a normal return, false after either DDL
	 * exception is logged, and other exceptions propagate.
	 */
	public boolean performFactoryReset(AgentDDL ddl) {
		
		log.debug("Reseting device to factory: {}", this.toString());
		try {
			ddl.factoryReset(this.info.getDeviceId());
			return true;
		} catch (AgentDDLNotImplementedException e) {
			log.debug("Cannot perform factory reset: {}", e.toString());
		} catch (AgentDDLExecutionException e) {
			log.debug("Cannot perform factory reset: {}", e.toString());
		}
		return false;
	}

	@Override
	public String toString() {

		// Prints only the device info and the active flag, which keeps the log lines from the
		// schedule and perform methods short.
		return "DeviceStatus [info=" + this.info + ", isActive=" + this.isActive + "]";
	}
}
