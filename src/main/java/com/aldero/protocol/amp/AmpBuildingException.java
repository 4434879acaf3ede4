package com.aldero.protocol.amp;

/**
 * Thrown when a value cannot be written into AMP bytes.
 */
public class AmpBuildingException extends AmpException {

	/**
	 * putString and putAmpParameter throw this for a null, too long or mistyped value.
	 */
	public AmpBuildingException() {
		super();
	}

	public AmpBuildingException(String msg) {
		super(msg);
	}

}
