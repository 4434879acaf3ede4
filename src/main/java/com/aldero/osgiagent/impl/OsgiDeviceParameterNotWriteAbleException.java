package com.aldero.osgiagent.impl;

/**
 * OSGi device exception: parameter not writeable
 */
public class OsgiDeviceParameterNotWriteAbleException extends OsgiDeviceException {
    public OsgiDeviceParameterNotWriteAbleException(String errorMsg) {
        // Code 3 is the parameter-not-writeable error code carried into Result.
        super(3, errorMsg);
    }
}
