package com.aldero.osgiagent.impl;

import com.aldero.osgiagent.model.Device;
import com.aldero.osgiagent.model.Parameter;

import java.util.Collection;

/**
 * Various agent implementations may implement this interface
 * in order to provide OSGi API access to their devices
 */
public interface OsgiApiDevice {
    /**
     * returns the device description
     */
    public Device getOsgiDevice();

    /**
     * returns true if the device is active
     */
    public boolean isActive();

    /**
     * ##########################
     * Parameters API   ###################################
     * ##########################
     */

    /**
     * returns all device parameters
     * @throws OsgiDeviceException 
     */
    public Collection<Parameter> osgiGetAllParameters() throws OsgiDeviceException;

    /**
     * returns a device parameter
     * @throws OsgiDeviceException 
     */
    public Parameter osgiGetParameter(int parameterId) throws OsgiDeviceException;

    /**
     * sets a device parameter
     * @throws OsgiDeviceException 
     */
    public void osgiSetParameter(Parameter newParam) throws OsgiDeviceException;

    /**
     * sets multiple parameters in one request/response
     * @throws OsgiDeviceException 
     */
    public void osgiSetParameters(Collection<Parameter> newParams) throws OsgiDeviceException;
}
