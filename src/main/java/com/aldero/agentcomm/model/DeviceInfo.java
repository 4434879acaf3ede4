package com.aldero.agentcomm.model;

import com.aldero.agentcomm.utils.StringUtil;

import java.util.Objects;

/**
 * Device identity in the agent data model. One instance is shared by everything that describes
 * the device, so a UUID assigned by the server is seen everywhere; the UUID changes at runtime
 * and is left out of equals and hashCode.
 */
public class DeviceInfo {
	private final String deviceId;
	private final String deviceName;
	private final int modelId;
	private final int softwareVersion;
	/**
	 * Volatile so a UUID set on one thread is seen on others without a lock; null means none is
	 * assigned.
	 */
	private volatile String uuid;

	public DeviceInfo(String deviceId, String deviceName, int modelId, int softwareVersion) {
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.modelId = modelId;
		this.softwareVersion = softwareVersion;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getModelId() {
		return modelId;
	}

	public int getSoftwareVersion() {
		return softwareVersion;
	}

	public String getUUID() {
		return uuid;
	}

	/**
	 * Null clears the UUID, so the device is announced again.
	 */
	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public boolean hasUUID() {
		return uuid != null;
	}

	/**
	 * Model id in hex, then the decimal software version, e.g. "00080100/12".
	 */
	public String getUserAgent() {
		return StringUtil.buildUserAgentStr(modelId, softwareVersion);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DeviceInfo))
			return false;
		DeviceInfo other = (DeviceInfo) obj;
		// Leaving the UUID out keeps a DeviceInfo used as a map or set key findable after the
		// server assigns or clears it.
		return Objects.equals(deviceId, other.deviceId) && Objects.equals(deviceName, other.deviceName)
				&& modelId == other.modelId && softwareVersion == other.softwareVersion;
	}

	@Override
	public int hashCode() {
		return Objects.hash(deviceId, deviceName, modelId, softwareVersion);
	}

	@Override
	public String toString() {
		// The UUID is shown here though not compared, so two equal instances can print
		// differently.
		return "DeviceInfo [deviceId=" + deviceId + ", deviceName=" + deviceName + ", modelId=" + modelId
				+ ", softwareVersion=" + softwareVersion + ", uuid=" + uuid + "]";
	}
}
