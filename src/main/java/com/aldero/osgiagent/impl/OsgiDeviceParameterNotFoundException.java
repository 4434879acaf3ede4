package com.aldero.osgiagent.impl;

/**
 * OSGi device exception: parameter not found
 */
public class OsgiDeviceParameterNotFoundException extends OsgiDeviceException {
    public OsgiDeviceParameterNotFoundException(String errorMsg) {
        // Code 2 is the parameter-not-found error code carried into Result.
        super(2, errorMsg);
    }
}
