/*
 * Keeps a registry of child devices indexed two ways, by device id string and by AMP UUID, in two
 * concurrent maps. addDevice() and clearAll() are the only methods that change the maps, and each
 * updates both. Lookups read a single map. getDevices() and the debug listings iterate the
 * device-id map.
 */
package com.aldero.osgiagent.impl;

import com.aldero.osgiagent.impl.devices.AbstractChildDevice;
import com.aldero.protocol.amp.model.AmpUuid;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceManager {
	private static Logger log = LoggerFactory.getLogger(DeviceManager.class.getName());
	
	private static String TAG = "DevMgr: ";
	
	/**
	 * Both maps start with an initial capacity of 100.
	 */
	private final ConcurrentMap<String, AbstractChildDevice> devsByDid = new ConcurrentHashMap<String, AbstractChildDevice>(100); 
	private final ConcurrentMap<AmpUuid, AbstractChildDevice> devsByUuid = new ConcurrentHashMap<AmpUuid, AbstractChildDevice>(100); 
	
	private DeviceManager() {
		
	}
	
	public static DeviceManager createNew() {
		return new DeviceManager();
	}
	
	public Collection<AbstractChildDevice> getDevices() {
		// Returns the live values view of the map, so later additions and clears show through it.
		return devsByDid.values();
	}
	
	public AbstractChildDevice getDeviceByDeviceId(String did) {
		return devsByDid.get(did);
	}
	
	public AbstractChildDevice getDeviceByUuid(AmpUuid uuid) {
		return devsByUuid.get(uuid);
	}
	
	public boolean addDevice(AbstractChildDevice dev) {
		log.debug(TAG + "Adding {}", dev);
		
		// Only the UUID is checked for duplicates: a new UUID that carries an existing device id
		// overwrites the devsByDid entry while the older UUID entry remains.
		if (devsByUuid.containsKey(dev.getAmpUuid())) {
			log.debug(TAG + "Duplicated UUID: {}", dev.getAmpUuid());
			return false;
		}
		
		devsByDid.put(dev.asGetDevInfo().getDeviceId(), dev);
		devsByUuid.put(dev.getAmpUuid(), dev);
		
		// Every successful add logs the full detailed listing, but only when debug logging is
		// enabled.
		printDevicesDetailedInfo();
		
		return true;
	}
	
	public void clearAll() {
		log.debug(TAG + "Clearing device manager");
		
		devsByDid.clear();
		devsByUuid.clear();
	}
	
	public void printDevicesSimpleInfo() {
		if (!log.isDebugEnabled()) {
			return;
		}
		
		// The header shows active devices over total devices, e.g. [3/5].
		log.debug("Devices simple info [{}/{}]:", numberOfActiveDevices(), devsByDid.size());
		
		for (AbstractChildDevice dev : devsByDid.values()) {
			log.debug("  > {}", dev);
		}
	}
	
	public void printDevicesDetailedInfo() {
		if (!log.isDebugEnabled()) {
			return;
		}
		
		log.debug("Devices detailed info [{}/{}]:", numberOfActiveDevices(), devsByDid.size());
		
		for (AbstractChildDevice dev : devsByDid.values()) {
			dev.printDetailedInfo();
		}
	}
	
	/**
	 * Counts devices reporting isActive() by scanning every entry in the device-id map.
	 */
	private int numberOfActiveDevices() {
		int cnt = 0;
		
		for (AbstractChildDevice dev : devsByDid.values()) {
			if (dev.isActive()) {
				cnt++;
			}
		}
		
		return cnt;
	}
}
