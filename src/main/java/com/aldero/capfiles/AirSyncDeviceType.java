/*
 * Catalogues device types, each with a numeric model id, a display string and an optional firmware
 * type name. A type supports firmware upgrade only when that name is set, and getByFirmwareName
 * searches only among those types. toString shows the constant name together with the model id in
 * hex.
 */
package com.aldero.capfiles;

import java.io.Serializable;

public enum AirSyncDeviceType implements Serializable
{    
    GE_PREDIX_WIFI_ROUTER(0x80100, "GE Predix WiFi Router"),
    SENSOR_X_WIFI_AND_AOS(0x80097, "SAM D21 + I/O1 + WINC1500 + BNO055 XPRO"),
    SENSOR_X_MESH_AND_AOS(0x80098, "SAM R21 + BNO055 XPRO"),
    SENSOR_X_MESH_AND_WIFI(0x80099, "SAM R21 + WINC1500 XPRO"),
    SAM_R21_XPRO_GENERIC_SENSOR(0x80141, "SAM R21 XPRO Generic Sensor", "R21_XPRO_GENERIC_SENSOR"),    
    SAM_R21_XPRO_IO1_ETH(0x80144, "SAM R21 +  I/O1 + Ethernet1 XPRO", "R21_XPRO_IO1_ETH"),
    K22F_GT202(0x80092, "Qualcomm Atheros QCA4002 Dev Kit"),
    MEDIATEK_LINKIT_ONE(0x80142, "MediaTek LinkIt ONE"),
    SAM_W25_IO1_XPRO(0x80101, "SAM W25 + I/O1 XPRO", "W25_IO1_XPRO");
    

    private static final long serialVersionUID = 1L;
    
    private int deviceModelId;
    private String airsyncName;
    private String fwTypeName;

    private AirSyncDeviceType(int id, String asName)
    {
        // The two-argument form leaves the firmware name null, which marks the type as not
        // upgradable.
        this(id, asName, null);
    }
    
    private AirSyncDeviceType(int id, String asName, String fwTypeName)
    {
        this.deviceModelId = id;
        this.airsyncName = asName;
        this.fwTypeName = fwTypeName;
    }

    public int getDeviceModelId()
    {
        return this.deviceModelId;
    }

    public String getFwTypeName()
    {
        return this.fwTypeName;
    }
    
    public boolean isFirmwareUpgradeSupported() {
    	return fwTypeName != null;
    }
    
    public String getAirSyncPresentationString() {
    	return this.airsyncName;
    }
    
    /**
     * Types without a firmware name are skipped before equals is called, so their null name is
     * never dereferenced; an unknown or null name throws IllegalArgumentException instead of
     * returning null.
     */
    public static AirSyncDeviceType getByFirmwareName(String firmwareName) {
        for (AirSyncDeviceType dev : AirSyncDeviceType.values()) {
            if (dev.isFirmwareUpgradeSupported() && dev.fwTypeName.equals(firmwareName))
                return dev;
        }
        throw new IllegalArgumentException("Cannot get by firmware name: " + firmwareName);
    }

    
    public String toString() {
        // For example, GE_PREDIX_WIFI_ROUTER prints as GE_PREDIX_WIFI_ROUTER[0x00080100].
        return String.format("%s[0x%08X]", name(), this.deviceModelId);
    }
}
