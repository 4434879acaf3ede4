package com.aldero.stubs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldero.capfiles.AirSyncDeviceType;
import com.aldero.osgiagent.impl.AgentOsgiGlobals;
import com.aldero.protocol.amp.AmpApi;
import com.aldero.protocol.amp.DeviceStandIn;
import com.aldero.protocol.amp.tlv.TlvType;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The device jobs, each run from the launcher with stand-in devices that report every 300 ms. */
class DeviceJobsTest {

    private final List<DeviceStandIn> devices = new ArrayList<>();
    private AgentHarness h;

    @AfterEach
    void stop() throws Exception {
        for (DeviceStandIn d : devices) {
            d.stop();
        }
        devices.clear();
        if (h != null) {
            h.close();
            h = null;
        }
    }

    private void startAgent(String... settings) throws Exception {
        h = h != null ? h : new AgentHarness();
        Properties cfg = h.config();
        for (int i = 0; i < settings.length; i += 2) {
            cfg.setProperty(settings[i], settings[i + 1]);
        }
        h.start(cfg);
    }

    private DeviceStandIn device(String id, int swVersion, String runningFw) throws Exception {
        DeviceStandIn d = new DeviceStandIn(id, AirSyncDeviceType.SAM_R21_XPRO_GENERIC_SENSOR.getDeviceModelId(), swVersion, 0, 300, InetAddress.getLoopbackAddress(), AmpApi.AMP_PORT, runningFw);
        devices.add(d);
        d.start();
        return d;
    }

    /** A device registered and its configuration read. */
    private DeviceStandIn registered(String id) throws Exception {
        DeviceStandIn d = device(id, 5, "1.0");
        assertTrue(h.awaitPrinted("deviceRegistered Device [deviceId=" + id, 10000));
        assertTrue(h.awaitPrinted("Parameter [id=1007, value=" + id + "]", 5000));
        return d;
    }

    private String task(JSONObject task) throws Exception {
        String path = h.cloud.addTask(task);
        CloudServerStandIn.Received r = h.cloud.awaitMessage(m -> m.kind().equals("task-results") && m.path().equals(path), 20000);
        assertNotNull(r, path);
        return r.body();
    }

    @Test
    void unknownDevicesGetUuidsAndRegister() throws Exception {
        startAgent();
        DeviceStandIn d1 = device("sensor-1", 5, "1.0");
        DeviceStandIn d2 = device("sensor-2", 7, "1.0");
        assertTrue(h.awaitPrinted("deviceRegistered Device [deviceId=sensor-1", 10000));
        assertTrue(h.awaitPrinted("deviceRegistered Device [deviceId=sensor-2", 10000));
        assertEquals(Set.of("000000000001", "000000000002"), Set.of(d1.uuid().toString(), d2.uuid().toString()));
        assertNotNull(d1.await(TlvType.CONFIG_REQ, 5000));
        assertTrue(h.awaitPrinted("Parameter [id=1007, value=sensor-2]", 5000));
        String list = h.run("devices");
        assertTrue(list.contains("deviceId=sensor-1") && list.contains("deviceId=sensor-2"), list);
    }

    @Test
    void statisticsAndChangedConfigurationReachTheReceiver() throws Exception {
        startAgent();
        DeviceStandIn d = registered("sensor-1");
        d.setValue(103, 21.5f);
        assertTrue(h.awaitPrinted("Parameter [id=103, value=21.5]", 5000));
        d.setValue(1061, (byte) 11);
        assertTrue(h.awaitPrinted("parametersUpdated sensor-1 [Parameter [id=1061, value=11]]", 5000));
    }

    @Test
    void parametersAreRead() throws Exception {
        startAgent();
        registered("sensor-1");
        // the receiver hears of the configuration just before the gateway stores it
        String all = h.run("params sensor-1");
        for (int i = 0; i < 50 && !all.contains("id=1007"); i++) {
            Thread.sleep(100);
            all = h.run("params sensor-1");
        }
        assertTrue(all.contains("Parameter [id=1007, value=sensor-1]") && all.contains("Parameter [id=103, value=0.0]"), all);
        assertTrue(h.run("param sensor-1 1030").contains("Result [ok, value=Parameter [id=1030, value=1]]"));
        assertTrue(h.run("param sensor-9 1030").contains("error=1"));
        assertTrue(h.run("param sensor-1 4242").contains("error=2"));
    }

    @Test
    void parametersAreSetOnTheDevice() throws Exception {
        startAgent();
        DeviceStandIn d = registered("sensor-1");
        assertTrue(h.run("set sensor-1 1004 int 1").contains("Result [ok"));
        assertEquals((byte) 1, d.values().get(1004));
        assertTrue(h.run("param sensor-1 1004").contains("value=1]"), "read back at once");
        assertTrue(h.run("set sensor-1 1004 int 0 1030 int 7").contains("Result [ok"));
        assertEquals(List.of((byte) 0, 7), List.of(d.values().get(1004), d.values().get(1030)));
        assertNotNull(d.await(TlvType.CONFIG_CHANGE_REQ, 0));
        assertNotNull(d.await(TlvType.CONFIG_CHANGE_REQ, 0));
        assertTrue(h.awaitPrinted("Parameter [id=1030, value=7]", 5000), "the receiver hears of the values set");

        assertTrue(h.run("set sensor-1 1008 string x").contains("error=3"));
        assertTrue(h.run("set sensor-1 1004 int 1 1004 int 5").contains("error=4"));
        assertNull(d.await(TlvType.CONFIG_CHANGE_REQ, 1000));
    }

    @Test
    void theCloudSeesAndReachesTheDevices() throws Exception {
        startAgent();
        DeviceStandIn d = registered("sensor-1");
        assertNotNull(h.cloud.awaitMessage(m -> m.kind().equals("announcement") && m.body().contains("\"did\":\"sensor-1\""), 10000));
        CloudServerStandIn.Received status = h.cloud.awaitMessage(m -> m.kind().equals("statusA") && m.body().contains("00080141/5"), 10000);
        String uuid = h.cloud.uuidOf("sensor-1");
        assertTrue(status.body().contains("\"device_id\":\"" + uuid + "\""));

        JSONArray ids = new JSONArray().put(new JSONObject().put("id", "80"));
        assertTrue(task(new JSONObject().put("device", "gw-0001").put("command", "get_parameters").put("parameters", ids))
                .contains("[\\\"sensor-1\\\",\\\"" + uuid));
        ids = new JSONArray().put(new JSONObject().put("id", "1030"));
        assertTrue(task(new JSONObject().put("device", "sensor-1").put("command", "get_parameters").put("parameters", ids))
                .contains("\"id\":\"1030\""));
        JSONArray set = new JSONArray().put(new JSONObject().put("id", "1004").put("value", 1));
        task(new JSONObject().put("device", "sensor-1").put("command", "set_parameters").put("parameters", set));
        assertEquals((byte) 1, d.values().get(1004));
        assertTrue(task(new JSONObject().put("device", "gw-0001").put("command", "get_topology")).contains("\"src_uuid\":\"" + uuid));
    }

    @Test
    void aSilentDeviceBecomesInactiveAndReturns() throws Exception {
        startAgent();
        DeviceStandIn d = registered("sensor-1");
        d.setReporting(false);
        assertTrue(h.awaitPrinted("deviceUnregistered sensor-1", 5000));
        assertFalse(h.run("devices").contains("sensor-1"));
        d.setReporting(true);
        long end = System.currentTimeMillis() + 5000;
        while (h.printed().split("deviceRegistered Device \\[deviceId=sensor-1").length < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(h.run("devices").contains("sensor-1"));
    }

    @Test
    void armedFirmwareIsDeliveredWithAndWithoutShaper() throws Exception {
        File dir = Files.createTempDirectory("ota").toFile();
        byte[] image = new byte[450];
        new Random(1).nextBytes(image);
        Files.write(new File(dir, "fw.bin").toPath(), image);
        File md = new File(dir, "fw.properties");
        Files.writeString(md.toPath(), "package_type=ota\nota_fw_filename=fw.bin\nota_fw_device_type=R21_XPRO_GENERIC_SENSOR\nota_fw_version=2.0\n");
        System.setProperty("predix.home.dir", dir.getAbsolutePath());
        int fwId = OtaFirmwareStandIn.add(md).getUniqueId();

        for (String shaper : List.of("no", "yes")) {
            stop();
            h = new AgentHarness();
            File ser = new File(h.workDir, "appdata/airsync/pkg_mgr.ser");
            ser.getParentFile().mkdirs();
            Files.copy(new File(AgentOsgiGlobals.PACKAGE_MANAGER_SER_FILE).toPath(), ser.toPath(), StandardCopyOption.REPLACE_EXISTING);
            startAgent("ota.shaper.enabled", shaper, "ota.device.upgrade.blocking.period", "0");
            DeviceStandIn d = device("sensor-1", 5, "1.0");
            DeviceStandIn same = device("sensor-2", 5, "2.0");
            long end = System.currentTimeMillis() + 15000;
            while (d.firmware().length < image.length && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertArrayEquals(image, d.firmware(), "shaper " + shaper);
            assertNull(same.await(TlvType.PACKAGE_DELIVERY_NOTIF_REQ, 0), "it runs that firmware already");
        }

        JSONArray fw = new JSONArray().put(new JSONArray().put(Integer.toString(fwId)).put("x").put("2.0").put("450").put("x").put(0));
        JSONArray disarm = new JSONArray().put(new JSONObject().put("id", "81").put("value", fw.toString()));
        task(new JSONObject().put("device", "gw-0001").put("command", "set_parameters").put("parameters", disarm));
        DeviceStandIn later = registered("sensor-3");
        assertNull(later.await(TlvType.PACKAGE_DELIVERY_NOTIF_REQ, 2000));
    }
}
