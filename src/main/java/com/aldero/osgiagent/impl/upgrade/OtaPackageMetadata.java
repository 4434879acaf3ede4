/*
 * Builds OTA package metadata from the same properties as the base class. Firmware file name,
 * device type and version are required, and a missing key or unknown device type fails with
 * PackageMetadataException.
 */
package com.aldero.osgiagent.impl.upgrade;

import com.aldero.capfiles.AirSyncDeviceType;

import java.util.Properties;

public class OtaPackageMetadata extends PackageMetadata {
	public static final String METADATA_OTA_FW_FILENAME = "ota_fw_filename";
	public static final String METADATA_OTA_FW_DEVICE_TYPE = "ota_fw_device_type";
	public static final String METADATA_OTA_FW_VERSION = "ota_fw_version";
	public static final String METADATA_OTA_DEVICE_ID_FILTER = "ota_device_id_filter";
	
	private final String otaFwFilename;
	private final AirSyncDeviceType otaFwDeviceType;
	private final String otaFwVersion;
	private final String otaDeviceIdFilter;
	
	/**
	 * Package-private, so instances come from PackageMetadata.load. All three keys are checked
	 * before any is read, so the trim calls never meet a missing property.
	 */
	OtaPackageMetadata(Properties properties) throws PackageMetadataException {
		super(PackageType.OTA, properties);
		
		// some props validation
		throwExceptionIfPropertyIsMissing(properties, METADATA_OTA_FW_FILENAME);
		throwExceptionIfPropertyIsMissing(properties, METADATA_OTA_FW_DEVICE_TYPE);
		throwExceptionIfPropertyIsMissing(properties, METADATA_OTA_FW_VERSION);
		try {
			// An unknown device type is rethrown as PackageMetadataException, so the constructor
			// has a single checked failure.
			otaFwDeviceType = AirSyncDeviceType.getByFirmwareName(properties.getProperty(METADATA_OTA_FW_DEVICE_TYPE).trim()); 
		} catch (IllegalArgumentException e) {
			throw new PackageMetadataException(e.getMessage());
		}
		
		otaFwFilename = properties.getProperty(METADATA_OTA_FW_FILENAME).trim();
		otaFwVersion = properties.getProperty(METADATA_OTA_FW_VERSION).trim();
		// Always the wildcard; the METADATA_OTA_DEVICE_ID_FILTER key is not read.
		otaDeviceIdFilter = "*";
	}
	
	public String getOtaFwFilename() {
		return otaFwFilename;
	}
	
	public AirSyncDeviceType getOtaFwDeviceType() {
		return otaFwDeviceType;
	}
	
	public String getOtaFwVersion() {
		return otaFwVersion;
	}
	
	public String getOtaDeviceIdFilter() {
		return otaDeviceIdFilter;
	}

	@Override
	public String toString() {
		return String.format(
				"OtaPackageMetadata [otaFwFilename=%s, otaFwDeviceType=%s, otaFwVersion=%s, otaDeviceIdFilter=%s, description=%s]",
				otaFwFilename, otaFwDeviceType, otaFwVersion, otaDeviceIdFilter, description);
	}
	
}
