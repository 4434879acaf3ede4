package com.aldero.capfiles;

/**
 * Checked exception raised when a capability file cannot be found.
 */
public class CapFileNotFoundException extends Exception {

	public CapFileNotFoundException() {

    }

    public CapFileNotFoundException(String msg) {
        super(msg);
    }
    
}
