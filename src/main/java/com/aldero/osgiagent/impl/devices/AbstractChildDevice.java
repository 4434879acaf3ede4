package com.aldero.osgiagent.impl.devices;

import com.aldero.capfiles.CapFile;
import com.aldero.osgiagent.impl.AbstractAirSyncDevice;
import com.aldero.osgiagent.impl.AgentOsgiGlobals;
import com.aldero.osgiagent.impl.OsgiApiDevice;
import com.aldero.osgiagent.impl.upgrade.OtaFirmwareInfo;
import com.aldero.osgiagent.impl.upgrade.OtaFwUpgradeProcess;
import com.aldero.osgiagent.model.Device;
import com.aldero.protocol.amp.model.AmpUuid;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for devices reached over AMP at a fixed address and port; keeps the device's last known
 * parameters, sync timing and firmware upgrade state, and one OSGi Device object for its whole
 * life.
 */
public abstract class AbstractChildDevice extends AbstractAirSyncDevice implements OsgiApiDevice {

	private static Logger log = LoggerFactory.getLogger(AbstractChildDevice.class.getName());
	
	/** Device state */
	protected boolean active;
	
	/** IP address */
	protected final InetAddress inetAddr;
	
	/** Port */
	protected final int port;
	
	/** 
	 * AMP UUID. 
	 * 
	 * Used for communication over AMP, while deviceId is used as unique 
	 * identifier in AirSync. 
	 */
	protected AmpUuid ampUuid;
	
	/** SyncMsg received every 15s by default */
	protected long syncMsgInterval;
	
	/** Timestamp (millis) when last sync message was received */
	protected long lastSyncMsg;
	
	/** CapFile */
	protected CapFile capfile;
	
	/** OSGi device object - needed by OSGi. We keep one instance per one device. */
	protected Device osgiDevice;
	
	/** Indicates whether SUS and agent parameters are the same. */
	protected boolean paramsInSync;

	/** 
	 * Stores all parameters from device, as a map of key/value pairs, 
	 * where key is the AMP parameter type. 
	 */
	protected ConcurrentMap<Integer, Object> params;
	
	/** Firmware upgrade process information */
	public OtaFwUpgradeProcess fwUpgrProcess;
	
	/** Available FW info */
	public OtaFirmwareInfo availableFw;
	
	/**
	 * Last time a FW upgrade ended - used for preventing a retry 
	 * before the blocking period expires.
	 */
	public long lastFwUpgradeEndTs;
	
	/**
	 * The capfile must not be null: model ID, interface version and the OSGi device definition are
	 * all read from it before any field is set.
	 */
	public AbstractChildDevice(String deviceId, String deviceName, AmpUuid ampUuid, 
			CapFile capfile, InetAddress inetAddr, int port) {
		// pass params to parent
		super(deviceId, deviceName, capfile.getDeviceModelId(), capfile.getInterfaceVersion());
		// store others  
		this.ampUuid = ampUuid;
		this.capfile = capfile;
		this.inetAddr = inetAddr;
		this.port = port;
		this.active = true;
		// Starts as not in sync; the flag only matters once a SyncMsg has been received.
		this.paramsInSync = false; // assume not in sync - won't matter until SyncMsg is received
		this.params = new ConcurrentHashMap<Integer, Object>();
		// Default of 15000 ms until two sync messages give a measured interval.
		this.syncMsgInterval = 15000; // 15s
		// Set to construction time so the first updateLastSyncMsg measures from creation, not from
		// the epoch.
		this.lastSyncMsg = System.currentTimeMillis();
		// === OSGi
		osgiDevice = new Device(deviceId, capfile.getDeviceDefinitionForOsgiApi());
	}

	/** Is device active? */
	@Override
	public boolean isActive() {
		return active;
	}
	
	/** Get capfile */
	public CapFile getCapFile() {
		return capfile;
	}
	
	/** Get interval of sync messages received from this device (in ms) */
	public long getSyncMsgInterval() {
		return syncMsgInterval;
	}
	
	/** Get timestamp of last sync message received from this device (in ms) */
	public long getLastSyncMsg() {
		return lastSyncMsg;
	}
	
	/** Returns whether AS/SUS and device are configuration in sync */
	public boolean areParamsInSync() {
		return paramsInSync;
	}

	/** Get inet address of this device */
	public InetAddress getInetAddr() {
		return inetAddr;
	}
	
	/** Get parameters */
	public ConcurrentMap<Integer, Object> getParams() {
		return params;
	}
	
	/** Get AMP UUID */
	public AmpUuid getAmpUuid() {
		return ampUuid;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	/** Update timestamp of last sync message received */
	public void updateLastSyncMsg() {
		// Interval is measured between consecutive calls, e.g. messages at 10000 and 25000 ms give
		// 15000. This must run before lastSyncMsg is overwritten, or the interval would always be
		// near zero.
		syncMsgInterval = System.currentTimeMillis() - lastSyncMsg;
		lastSyncMsg = System.currentTimeMillis();
	}
	
	/** Set whether SUS and agent parameters are in sync */
	public void setParamsInSync(boolean paramsInSync) {
		this.paramsInSync = paramsInSync;
	}
	
	/** Is firmware upgrade process running? */
	public boolean isFirmwareUpgradeRunning() {
		return fwUpgrProcess != null;
	}
	
	/** Is a firmware other than the running one available? */
	public boolean isNewFirmwareAvailable() {
		if (availableFw != null) {
			// Any version different from the running one counts as new, including an older one.
			return ! availableFw.getFwVersion().equals(getRunningFirmware()); 
		}
		return false;
	}
	
	/** 
	 * If last firmware upgrade has ended recently, we are waiting for a 
	 * blocking period to expire, so devices are not upgraded one directly 
	 * after another.  
	 */
	public boolean isReadyForFirmwareUpgrade() {
		// With lastFwUpgradeEndTs still 0 this is true at once. Otherwise, with a 10 minute
		// blocking period and an upgrade ending at time T, it becomes true only after T + 600000
		// ms; at exactly that moment it is still false.
		return (lastFwUpgradeEndTs 
				+ TimeUnit.MINUTES.toMillis(AgentOsgiGlobals.getInstance().otaFwUpgrBlockingPeriod)) 
				< System.currentTimeMillis();
	}
	
	/** Print detailed information about the device */
	public abstract void printDetailedInfo();

	/** String representation */
	@Override
	public String toString() {
		// ampUuid must be set, or formatting throws NullPointerException.
		return String.format(
				"AbstracChildDevice [active=%s, inetAddr=%s, capfile=%s, ampUuid=%s, devInfo=%s]", 
				this.active, this.inetAddr, capfile, ampUuid.getUuidHexString(), devInfo);
	}

	/** Returns device object used by OSGi */
	@Override
	public Device getOsgiDevice() {
		return osgiDevice;
	}
	
}
