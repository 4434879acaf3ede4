package com.aldero.osgiagent.impl.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.aldero.capfiles.AirSyncDeviceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OtaFirmwareFilterTest {

    /** PackageManager saves its firmware map to pkg_mgr.ser and later looks it up with a fresh filter. */
    @Test
    @SuppressWarnings("unchecked")
    void savedFirmwareMapIsFoundByDeviceTypeAfterReload() throws Exception {
        Map<OtaFirmwareFilter, String> firmwares = new HashMap<>();
        firmwares.put(new OtaFirmwareFilter(AirSyncDeviceType.SAM_W25_IO1_XPRO), "w25-fw");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(firmwares);
        }
        Map<OtaFirmwareFilter, String> loaded;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            loaded = (Map<OtaFirmwareFilter, String>) in.readObject();
        }

        assertEquals("w25-fw", loaded.get(new OtaFirmwareFilter(AirSyncDeviceType.SAM_W25_IO1_XPRO)));
        assertNull(loaded.get(new OtaFirmwareFilter(AirSyncDeviceType.SAM_R21_XPRO_IO1_ETH)));
    }
}
