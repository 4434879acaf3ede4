package com.aldero.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldero.agentcomm.model.UpgradeStatus;
import com.aldero.agentcomm.model.UpgradeStatusInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Gateway package upgrades: upgrade_firmware tasks from the cloud stand-in, run by the launched agent. */
class PackageJobsTest {
    private static final String OK = "{\"result\":{\"status\":\"ok\"}}";
    private static final String DONE = "upgrade performed successfully";
    private int mark; // index in the received requests of the last upgrade task's results

    @Test
    void configPackageReachesTheComponentAndScriptConfigRuns() throws Exception {
        try (AgentHarness h = new AgentHarness()) {
            h.start(h.config());
            File cfg = zip(h, "cfg.zip", Map.of("com.aldero.osgiagent.impl.DevicesService.cfg", "agent.sdk.sync.msg.interval=3\n"));
            assertEquals(OK, results(h, upgrade(h, 1, "config", cfg)));
            awaitStatus(h, "\"interval\":4"); // through ConfigAdmin to updateConfiguration
            assertEquals(DONE, outcome(h, 1));

            File script = zip(h, "script.zip", Map.of("install.sh", script(h, "config.marker")));
            assertEquals(OK, results(h, upgrade(h, 2, "config", script)));
            assertEquals(DONE, outcome(h, 2));
            assertTrue(new File(h.workDir, "config.marker").isFile());

            File failing = zip(h, "fail.zip", Map.of("install.sh", "#!/bin/sh\nexit 4\n"));
            assertEquals(OK, results(h, upgrade(h, 3, "config", failing)));
            assertEquals("Upgrade failed: Config upgrade script failed: ret=4", outcome(h, 3));
        }
    }

    @Test
    void appScriptRunsAndSystemScriptStartsAfterTheStatusIsSaved() throws Exception {
        try (AgentHarness h = new AgentHarness()) {
            h.start(h.config());
            File app = zip(h, "app.zip", Map.of("install.sh", script(h, "app.marker")));
            assertEquals(OK, results(h, upgrade(h, 1, "app", app)));
            assertEquals(DONE, outcome(h, 1));
            assertTrue(new File(h.workDir, "app.marker").isFile());

            // a script that writes much output still ends; one that fails fails the upgrade
            File noisy = zip(h, "noisy.zip", Map.of("install.sh", "#!/bin/sh\nhead -c 300000 /dev/zero\n"));
            assertEquals(OK, results(h, upgrade(h, 2, "app", noisy)));
            assertEquals(DONE, outcome(h, 2));
            File failing = zip(h, "fail.zip", Map.of("install.sh", "#!/bin/sh\nexit 3\n"));
            assertEquals(OK, results(h, upgrade(h, 3, "app", failing)));
            assertEquals("Upgrade failed: App upgrade script failed: ret=3", outcome(h, 3));

            // the system script, not waited for, still finds its package files, and the state it
            // copies already says OK
            File saved = new File(h.workDir, "system.ser");
            File sys = zip(h, "sys.zip", Map.of("payload", "p", "install.sh", "#!/bin/sh\nsleep 1\ncat payload > /dev/null && cp '"
                    + h.workDir + "/appdata/airsync/pkg_mgr.ser' '" + saved + ".part' && mv '" + saved + ".part' '" + saved + "'\n"));
            assertEquals(OK, results(h, upgrade(h, 4, "system", sys)));
            assertEquals(DONE, outcome(h, 4));
            poll(saved::isFile);
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved))) {
                UpgradeStatusInfo status = (UpgradeStatusInfo) in.readObject();
                assertEquals(UpgradeStatus.OK, status.getStatus());
                assertEquals(4, status.getAssignmentId());
            }
        }
    }

    @Test
    void watchdogResultFileSetsTheStatusOrItExpires() throws Exception {
        try (AgentHarness h = new AgentHarness()) {
            Properties cfg = h.config();
            h.start(cfg);
            File wd = write(h, "wd.bin", "watchdog image");
            String[][] cases = {{"success", DONE}, {"delivered", DONE}, {"failure", "FAILURE [3]: flash failed"}};
            for (int id = 1; id <= cases.length; id++) {
                assertEquals(OK, results(h, upgrade(h, id, "watchdog", wd)));
                File copy = installed(h, id);
                assertEquals("watchdog image", Files.readString(copy.toPath()));
                String name = copy.getName().replaceFirst("\\.bin$", ".json");
                write(h, "appdata/airsync/" + name, new JSONObject().put("status", cases[id - 1][0]).put("errorcode", 3).put("message", "flash failed").toString());
                assertEquals(cases[id - 1][1], outcome(h, id));
            }
            cfg.setProperty("package.expiration.timeout", "1");
            h.launcher.updateConfiguration(cfg);
            assertEquals(OK, results(h, upgrade(h, 9, "watchdog", wd)));
            installed(h, 9);
            assertEquals("Package expired, Json result file not received", outcome(h, 9));
        }
    }

    @Test
    void oneStepChecksTheSignatureAndTwoStepsFetchTheDocument() throws Exception {
        try (AgentHarness h = new AgentHarness()) {
            Properties cfg = h.config();
            h.start(cfg);
            File app = zip(h, "app.zip", Map.of("install.sh", script(h, "app.marker")));
            assertEquals(OK, results(h, upgrade(h, 1, "app", app).put("signature", "00ff")));
            assertTrue(outcome(h, 1).startsWith("Upgrade failed: SHA256 signature does not match: rcv=00ff"));
            assertFalse(new File(h.workDir, "app.marker").exists());

            // two steps, with the client without tokens; the document names the signature file too
            cfg.setProperty("use.two.step.download", "yes");
            cfg.setProperty("use.ge.http.client.without.tokens", "yes");
            h.launcher.updateConfiguration(cfg);
            write(h, "app.sig", "signature");
            JSONObject task = upgrade(h, 2, "app", app).put("signature", "00ff");
            assertEquals(OK, results(h, task.put("url", task.getString("url") + ".json")));
            assertTrue(outcome(h, 2).startsWith("Upgrade failed: SHA256 signature does not match: rcv=00ff"));
            assertFalse(new File(h.workDir, "app.marker").exists());
            task = upgrade(h, 3, "app", app);
            assertEquals(OK, results(h, task.put("url", task.getString("url") + ".json")));
            assertEquals(DONE, outcome(h, 3));
            assertTrue(new File(h.workDir, "app.marker").isFile());
            for (String file : new String[] {"app.zip.json", "app.zip", "app.sig"}) {
                assertTrue(h.cloud.received().stream().anyMatch(r -> r.path().equals("/packages/" + file)), file);
            }
        }
    }

    @Test
    void detailsAnswerTheStateAndWrongUpgradesAreRefused() throws Exception {
        try (AgentHarness h = new AgentHarness()) {
            h.start(h.config());
            assertEquals("no upgrade performed", details(h, 1));
            File wd = write(h, "wd.bin", "image");
            assertTrue(results(h, upgrade(h, 2, "ota", wd)).contains("\"illegal\",\"message\":\"Unsupported type of upgrade: ota"));
            assertTrue(results(h, upgrade(h, 3, "app", wd).put("module", "radio")).contains("Unsupported module upgrade: radio"));

            assertEquals(OK, results(h, upgrade(h, 4, "watchdog", wd)));
            installed(h, 4);
            assertEquals("upgrade in progress", details(h, 4));
            assertTrue(results(h, upgrade(h, 5, "app", wd)).contains("\"illegal\",\"message\":\"another upgrade process is still in progress"));
        }
    }

    @Test
    void lastPackageAndItsStatusSurviveARestart() throws Exception {
        try (AgentHarness h = new AgentHarness()) {
            Properties cfg = h.config();
            h.start(cfg);
            File wd = write(h, "wd.bin", "image");
            assertEquals(OK, results(h, upgrade(h, 7, "watchdog", wd)));
            File copy = installed(h, 7);
            h.launcher.stop();

            h.start(cfg);
            assertEquals("upgrade in progress", details(h, 7));
            write(h, "appdata/airsync/" + copy.getName().replace(".bin", ".json"), "{\"status\":\"success\",\"message\":\"m\"}");
            assertEquals(DONE, outcome(h, 7));
        }
    }

    /** The watchdog package copied into the installations folder. */
    private static File installed(AgentHarness h, int id) throws Exception {
        return poll(() -> {
            File[] f = new File(h.workDir, "installations").listFiles((d, n) -> n.startsWith(id + "-"));
            return f == null || f.length == 0 ? null : f[0];
        });
    }

    private static File write(AgentHarness h, String name, String text) throws Exception {
        File f = new File(h.workDir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** A zip in the stand-in's packages folder, entry name to text. */
    private static File zip(AgentHarness h, String name, Map<String, String> entries) throws Exception {
        File f = new File(h.workDir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    /** A harmless install script: writes a marker file in the work folder. */
    private static String script(AgentHarness h, String marker) {
        return "#!/bin/sh\necho ran > '" + new File(h.workDir, marker) + "'\n";
    }

    private static JSONObject upgrade(AgentHarness h, int id, String type, File pkg) throws Exception {
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pkg.toPath())));
        return new JSONObject().put("device", "gw-0001").put("command", "upgrade_firmware").put("assignment_id", id)
                .put("module", "agent").put("type", type).put("size", pkg.length()).put("signature", sha)
                .put("url", "http://127.0.0.1:" + h.cloud.getPort() + "/packages/" + pkg.getName());
    }

    /** Hands a task to the agent and returns the results it posts. */
    private String results(AgentHarness h, JSONObject task) throws Exception {
        String path = h.cloud.addTask(task);
        CloudServerStandIn.Received r = h.cloud.awaitMessage(m -> m.kind().equals("task-results") && m.path().equals(path), 30000);
        assertNotNull(r, "results of " + task);
        mark = h.cloud.received().indexOf(r);
        return r.body();
    }

    /** The message of get_upgrade_details for the assignment. */
    private String details(AgentHarness h, int id) throws Exception {
        String body = results(h, new JSONObject().put("device", "gw-0001").put("command", "get_upgrade_details").put("assignment_id", id));
        return new JSONObject(body).getJSONObject("result").getString("message");
    }

    /** Waits for a status message after the last upgrade task that holds the text. */
    private String awaitStatus(AgentHarness h, String text) throws Exception {
        return poll(() -> {
            List<CloudServerStandIn.Received> all = h.cloud.received();
            for (CloudServerStandIn.Received r : all.subList(mark + 1, all.size())) {
                if (r.kind().equals("statusA") && r.body().contains(text)) {
                    return r.body();
                }
            }
            return null;
        });
    }

    /** The outcome of the last upgrade: once last_upgrade_status is reported, the details message. */
    private String outcome(AgentHarness h, int id) throws Exception {
        awaitStatus(h, "last_upgrade_status");
        return details(h, id);
    }

    private static <T> T poll(Callable<T> c) throws Exception {
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            T v = c.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
        }
        throw new AssertionError("timed out");
    }
}
