/*
 * Stand-in for the step that would put a device firmware into the agent's OTA repository (nothing
 * in this version adds one): it reads an OTA package's metadata file with the agent's
 * PackageMetadata and stores the firmware through PackageManager.addNewOtaFirmware, which copies
 * the file to appdata/airsync/ota_fws and writes pkg_mgr.ser, armed. Run it while the agent is
 * stopped; the agent reads pkg_mgr.ser when it starts.
 */
package com.aldero.stubs;

import com.aldero.osgiagent.impl.AgentOsgiGlobals;
import com.aldero.osgiagent.impl.upgrade.OtaFirmwareInfo;
import com.aldero.osgiagent.impl.upgrade.OtaPackageMetadata;
import com.aldero.osgiagent.impl.upgrade.PackageManager;
import com.aldero.osgiagent.impl.upgrade.PackageMetadata;

import java.io.File;
import java.lang.reflect.Method;

public class OtaFirmwareStandIn {

    /**
     * Stores the firmware named by the metadata file (ota_fw_filename, next to it) in the
     * repository under AgentOsgiGlobals.PREDIX_HOME_DIR; returns what the repository holds for
     * its device type.
     */
    public static OtaFirmwareInfo add(File metadataFile) throws Exception {
        OtaPackageMetadata md = (OtaPackageMetadata) PackageMetadata.load(metadataFile);
        PackageManager pm = PackageManager.createNew();
        Method add = PackageManager.class.getDeclaredMethod("addNewOtaFirmware", OtaPackageMetadata.class, File.class);
        add.setAccessible(true);
        add.invoke(pm, md, new File(metadataFile.getAbsoluteFile().getParentFile(), md.getOtaFwFilename()));
        return pm.getAvailableFirmware(md.getOtaFwDeviceType());
    }

    /** Arguments: the agent's work folder (as given to HostLauncher), the metadata file. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: OtaFirmwareStandIn <work folder> <metadata file>");
            System.exit(2);
        }
        System.setProperty("predix.home.dir", new File(args[0]).getAbsolutePath());
        OtaFirmwareInfo fw = add(new File(args[1]));
        System.out.println("Stored in " + AgentOsgiGlobals.PACKAGE_MANAGER_SER_FILE + ": " + fw + ", "
                + fw.getFileSize() + " bytes, CRC-16 " + String.format("0x%04X", fw.getCrc16() & 0xFFFF));
        System.exit(0);
    }
}
