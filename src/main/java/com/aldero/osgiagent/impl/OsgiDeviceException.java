package com.aldero.osgiagent.impl;

/**
 * OSGi device exception: carries the error code and message that DevicesService returns in its
 * Result.
 */
public class OsgiDeviceException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final String errorMsg;

    public OsgiDeviceException(int errorCode, String errorMsg) {
        // The message reads "code: text", e.g. "-1: timeout"; getErrorMsg gives the text alone.
        super(errorCode + ": " + errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Gets code -1, like other failures with no code of their own.
     */
    public OsgiDeviceException(String errorMsg) {
        // A null message is kept as null; the exception message then reads "-1: null".
        this(-1, errorMsg);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
