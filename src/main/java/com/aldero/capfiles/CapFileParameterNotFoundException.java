package com.aldero.capfiles;

/**
 * Checked exception thrown by parameter lookups when no definition has the requested id.
 */
public class CapFileParameterNotFoundException extends Exception {

	public CapFileParameterNotFoundException() {

    }

    public CapFileParameterNotFoundException(String msg) {
        super(msg);
    }
    
}
