package com.aldero.osgiagent.model;

/**
 * A device as seen through the OSGi API: its id and what its capfile offers.
 */
public class Device {
    public final String deviceId;
    public final DeviceDefinition definition;

    /**
     * Nothing is copied or checked; a null definition prints as "null".
     */
    public Device(String deviceId, DeviceDefinition definition) {
        this.deviceId = deviceId;
        this.definition = definition;
    }

    @Override
    public String toString() {
        return "Device [deviceId=" + deviceId + ", " + definition + "]";
    }
}
