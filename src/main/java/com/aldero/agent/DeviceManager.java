package com.aldero.agent;

import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.DeviceStatus;
import com.aldero.agentcomm.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily created process-wide list of known devices; it is not synchronized, so Agent accesses it
 * under its own monitor.
 */
public class DeviceManager {
    
    private static final Logger log = LoggerFactory.getLogger(
            DeviceManager.class.getName());    
    
    /**
     * Cleared by deinit(), so the next getInstance() starts with an empty list.
     */
    private static DeviceManager instance;
    
    private final List<DeviceStatus> devices;

    private DeviceManager() {
        devices = new ArrayList<>();
    }
    
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }
    
    public boolean add(DeviceStatus dev) {
        return devices.add(dev);
    }

    /**
     * Get status of concentrator.
     * 
     * @return concentrator
     */
    public DeviceStatus getConcentratorDeviceStatus() {
        // Relies on Agent having added the concentrator first; an empty list throws
        // IndexOutOfBoundsException.
        return devices.get(0);        
    }
    
    /**
     * Get list of devices.
     * 
     * @return list of devices
     */
    public List<DeviceStatus> getDevices() {
        // The live list is returned, not a copy, and callers change its elements' state.
        return devices;
    }   
    
    /**
     * Get device status for a device with a given UUID.
     * 
     * @param uuid device UUID
     * @return device status
     * @throws AgentException when UUID is not found
     */
    public DeviceStatus getDeviceStatusByUUID(String uuid) 
            throws AgentException {
        
        // check for every device status
        if (uuid != null) {
            for (DeviceStatus dev : devices) {
                if (uuid.equals(dev.getInfo().getUUID())) {
                    return dev;
                }
            }   
        }

        // A null UUID always ends here, as does a UUID that matches no device.
        throw new AgentException("Cannot find device with UUID: " + uuid);
    }
    
    /**
     * Get device status for a device with a given device ID.
     * 
     * @param did device ID
     * @return device status
     * @throws AgentException when device ID is not found
     */    
    public DeviceStatus getDeviceStatusByDID(String did) throws AgentException {
        // check for every device status
        if (did != null) {         
            for (DeviceStatus dev : devices) {
                if (did.equals(dev.getInfo().getDeviceId())) {
                    return dev;
                }
            }   
        }

        throw new AgentException("Cannot find device with DID: " + did);        
    } 
    
    /**
     * Devices the DDL no longer reports stay in the list but are marked inactive; new ones are
     * added as active.
     */
    public void updateDeviceList(AgentDDL ddl) throws AgentException {
        
        // first mark every device as inactive
        for (DeviceStatus dev : devices) {
            dev.setIsActive(false);
        }
        // set concentrator as active
        getConcentratorDeviceStatus().setIsActive(true);
        
        // get list of connected devices from DDL
        List<DeviceInfo> devsList = ddl.getConnectedDevices();
        if (devsList != null) {
            for (DeviceInfo devInfo : devsList) {
                try {
                    // Devices are matched by device ID, not UUID.
                    DeviceStatus dev = getDeviceStatusByDID(
                            devInfo.getDeviceId());
                    dev.setIsActive(true);
                } catch(AgentException e) {
                    // it is a new device, add it to device list
                    devices.add(new DeviceStatus(devInfo));
                }
            }
        }
    }
    
    /**
     * Clean up (called only by Agent when closed).
     */
    public static void deinit() {
        instance = null;
    }
}
