package com.aldero.osgiagent.impl.upgrade;

import com.aldero.capfiles.AirSyncDeviceType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Selects which devices an OTA firmware is for; a key of the firmware map that is saved in
 * pkg_mgr.ser, so it is equal by device type and keeps its serialVersionUID.
 */
public class OtaFirmwareFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final AirSyncDeviceType deviceType;

	public OtaFirmwareFilter(AirSyncDeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public AirSyncDeviceType getDeviceType() {
		return deviceType;
	}

	@Override
	public boolean equals(Object o) {
		// Compared by ==, so equal filters share the same deviceType instance; a null type matches
		// only null.
		return o instanceof OtaFirmwareFilter && ((OtaFirmwareFilter) o).deviceType == deviceType;
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null type, consistent with equals.
		return Objects.hashCode(deviceType);
	}

	@Override
	public String toString() {
		return "OtaFirmwareFilter [deviceType=" + deviceType + "]";
	}
}
