/*
 * Runs firmware transfers for child devices, at most one per device and at most a settable number
 * at once. startNewUpgrade creates a process, links it in the device-keyed map and in the device's
 * fwUpgrProcess field, then sends its first notification. removeFirmwareUpgrade clears both links.
 * Each call of updateFirmwareUpgradesProcesses drops finished, canceled or dead processes and
 * resends for processes silent for 120 seconds.
 */
package com.aldero.osgiagent.impl.upgrade;

import com.aldero.osgiagent.impl.devices.AbstractChildDevice;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtaFwUpgradeManager {

	private static Logger log = LoggerFactory.getLogger(OtaFwUpgradeManager.class.getName());
	private static String TAG = "OtaFwUpgrMgr: ";
	
	private int maxNumOfRunningOtaFwUpgrades;
	private final Map<AbstractChildDevice, OtaFwUpgradeProcess> runningUpgrades;
	
	/**
	 * Starts at 0 and grows by one per successful start only, because a refused start returns
	 * before the increment.
	 */
	public int nextAssignmentId;
	
	private OtaFwUpgradeManager(int maxRunning) {
		this.maxNumOfRunningOtaFwUpgrades = maxRunning;
		runningUpgrades = new ConcurrentHashMap<>();
	}
	
	public static OtaFwUpgradeManager createNew(int maxRunning) {
		return new OtaFwUpgradeManager(maxRunning);
	}
	
	public int getMaxNumOfRunningOtaFwUpgrades() {
		return maxNumOfRunningOtaFwUpgrades;
	}
	
	public void setMaxNumOfRunningOtaFwUpgrades(int maxRunning) {
		this.maxNumOfRunningOtaFwUpgrades = maxRunning;
	}
	
	public OtaFwUpgradeProcess getOtaFwUpgradeProcessByDevice(AbstractChildDevice dev) {
		return runningUpgrades.get(dev);
	}
	
	public OtaFwUpgradeProcess getOtaFwUpgradeProcessByAssignmentId(int id) {
		for (OtaFwUpgradeProcess p : runningUpgrades.values()) {
			if (p.assignmentId == id)
				return p;
		}
		return null;
	}
	
	/*
	 * 1. check if starting of new fw ugprade process limit is not reached (current number < allowed max number)
	 * 2. check if this device has not other fw upgrade running
	 * 3. create OtaFwUpgradeProcess entry
	 * 4. increment next assigment id
	 * 5. send PackageDeliveryNotifRequestMsg to the device
	 */
	public synchronized boolean startNewUpgrade(AbstractChildDevice dev, InetAddress addr, int port, OtaFirmwareInfo fwInfo) {
		// With a limit of 2 and two entries, 2 >= 2 refuses the start; a limit of 0 or less
		// refuses every start.
		if (runningUpgrades.size() >= maxNumOfRunningOtaFwUpgrades) {
			log.debug(TAG + "Max number of running OTA fw ugprades reached: {}", maxNumOfRunningOtaFwUpgrades);
			return false;
		}
		
		OtaFwUpgradeProcess proc = runningUpgrades.get(dev);
		if (proc != null) {
			log.debug(TAG + "Other OTA fw upgrade for this device is already active: {}", proc);
			return false;
		}
		
		log.info(TAG + "Starting new OTA fw upgrade: dev={} addr={} port={} fwInfo={}", dev, addr, port, fwInfo);
		
		// The notification goes out last, after the process can already be found through both the
		// map and the device.
		proc = OtaFwUpgradeProcess.init(nextAssignmentId, dev, addr, port, fwInfo);
		dev.fwUpgrProcess = proc;
		runningUpgrades.put(dev, proc);
		nextAssignmentId++;
		proc.sendPackageDeliveryNotification();
		
		return true;
	}
	
	/**
	 * Finds the process through the device field, not the map. Removal happens even if the abort
	 * could not be sent, so the method always returns true.
	 */
	public boolean abortOtaFwUpgradeProcess(AbstractChildDevice dev) {		
		OtaFwUpgradeProcess proc = dev.fwUpgrProcess;
		if (proc == null) {
			log.debug(TAG + "Cannot abort ota fw upgrade: No running fw upgrade for {}", dev);
			return true;	// return success here because nothing has to be canceled
		}
		
		proc.sendPackageDeliveryAbort();
		
		removeFirmwareUpgrade(proc);
		
		return true;
	}
	
	public void updateFirmwareUpgradesProcesses() {
		log.debug(TAG + "Updating fw upgrades processes [{}]", runningUpgrades.size());
		
		for (OtaFwUpgradeProcess p : runningUpgrades.values()) {
			log.debug(TAG + "{}% | {}", (int) p.getProgress(), p.toString());
			
			if (p.getState() == OtaFwUpgradeProcess.State.DONE) {
				log.info(TAG + "Removing DONE fw upgrade: {}", p);
				removeFirmwareUpgrade(p);
			} else if (p.getState() == OtaFwUpgradeProcess.State.CANCELED) {
				log.info(TAG + "Removing CANCELED fw upgrade: {}", p);
				removeFirmwareUpgrade(p);
			} else if (p.isDead()) {
				log.info(TAG + "Removing DEAD fw upgrade: {}", p);
				removeFirmwareUpgrade(p);
			} else if (p.lastTxMsgTs + TimeUnit.SECONDS.toMillis(120) < System.currentTimeMillis()) {
				// message was not delivered on time, prepare to some retransmission
				log.debug(TAG + "Msg retransmission is needed: {}", p);
				
				// UNINITIALIZED resends the delivery notification, and INITIALIZED or IN_PROGRESS
				// resend the current block. Each resend uses one retry, so from 5 the first send
				// leaves 4, and five timed-out resends reach -1, after which a later pass removes
				// the process as dead.
				switch (p.getState()) {
				case UNINITIALIZED:
					p.sendPackageDeliveryNotification();
					break;
				case INITIALIZED:
				case IN_PROGRESS:
					p.sendPackageBlockNotif();					
					break;
				default:
					log.error(TAG + "OTA fw upgrade has invalid state, canceling: {}", p);
					p.setState(OtaFwUpgradeProcess.State.CANCELED);
					break;
				}
			}
		}
	}
	
	/**
	 * Clears the device link and stamps lastFwUpgradeEndTs; the process keeps whatever state it
	 * had.
	 */
	private void removeFirmwareUpgrade(OtaFwUpgradeProcess proc) {
		proc.dev.lastFwUpgradeEndTs = System.currentTimeMillis();
		proc.dev.fwUpgrProcess = null;
		runningUpgrades.remove(proc.dev);
	}
}
