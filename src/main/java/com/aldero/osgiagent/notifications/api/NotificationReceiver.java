package com.aldero.osgiagent.notifications.api;

import com.aldero.osgiagent.model.Device;
import com.aldero.osgiagent.model.Parameter;

import java.util.Collection;

/**
 * Implemented by other bundles that want to hear about devices and parameter changes.
 */
public interface NotificationReceiver {

    public void deviceRegistered(Device device);

    /**
     * Gets the id that the matching deviceRegistered call carried in Device.deviceId.
     */
    public void deviceUnregistered(String deviceId);

    public void parametersUpdated(String deviceId, Collection<Parameter> parameters);
}
