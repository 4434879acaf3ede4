/*
 * Immutable record of one package assignment for a device: device id, assignment id, package kind,
 * download URL, size and signature, set once and exposed by getters.
 */
package com.aldero.osgiagent.impl.upgrade;

import java.io.Serializable;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageInfo implements Serializable {
	private static Logger log = LoggerFactory.getLogger(PackageInfo.class.getName());
	
	private final String deviceId;
	private final int assignmentId;
	private final GePackageType type;
	private final URL url;
	private final int size;
	private final String signature;
	
	/**
	 * Values are stored as given with no checks, so nulls or negative sizes pass through to the
	 * getters.
	 */
	public PackageInfo(String did, int id, GePackageType type, URL url, int size, String sig) {
		this.deviceId = did;
		this.assignmentId = id;
		this.type = type;
		this.url = url;
		this.size = size;
		this.signature = sig;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getAssignmentId() {
		return assignmentId;
	}

	public GePackageType getType() {
		return type;
	}

	public URL getUrl() {
		return url;
	}

	public int getSize() {
		return size;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return String.format("PackageInfo [deviceId=%s, assignmentId=%s, type=%s, url=%s, size=%s, signature=%s]",
				deviceId, assignmentId, type, url, size, signature);
	}

	
}
