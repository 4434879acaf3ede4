/*
 * Checked exception raised when an operating system release value cannot be read.
 */
package com.aldero.utils.system;

public class CannotGetOsReleaseException extends Exception {
    
    public CannotGetOsReleaseException() {
        
    }
    
    public CannotGetOsReleaseException(String msg) {
        super(msg);
    }
}
