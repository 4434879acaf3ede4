package com.aldero.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The cloud jobs of the agent, each run from the launcher against the cloud server stand-in. */
class CloudJobsTest {

    private static final String UNSUPPORTED = "{\"error\":{\"reason\":\"unsupported\"}}";
    private static final String OK = "{\"result\":{\"status\":\"ok\"}}";

    /** Gives the gateway the tasks (JSON texts) and returns each one's results body, in order. */
    private static List<String> results(AgentHarness h, String... tasks) throws Exception {
        List<String> paths = new ArrayList<>();
        for (String t : tasks) {
            paths.add(h.cloud.addTask(new JSONObject(t).put("device", "gw-0001")));
        }
        List<String> bodies = new ArrayList<>();
        for (String p : paths) {
            CloudServerStandIn.Received r = h.cloud.awaitMessage(m -> m.kind().equals("task-results") && m.path().equals(p), 20000);
            assertNotNull(r, "results of " + p);
            bodies.add(r.body());
        }
        return bodies;
    }

    private static JSONObject gatewayStatus(CloudServerStandIn.Received statusA) {
        return new JSONArray(statusA.body()).getJSONObject(0);
    }

    @Test
    void periodicStatusEveryTaskTypeAndStatusDump() throws Exception {
        File dump = new File("dump");
        File dumpTxt = new File("dump.txt");
        dumpTxt.delete();
        try (AgentHarness h = new AgentHarness()) {
            h.start(h.config());
            assertNotNull(h.cloud.awaitMessage("announcement", 20000));
            JSONObject gw = gatewayStatus(h.cloud.awaitMessage("statusA", 20000));
            String uuid = h.cloud.uuidOf("gw-0001");
            assertEquals(uuid, gw.getJSONObject("status").getString("device_id"));
            assertEquals(3, gw.getJSONObject("status").getInt("interval"));
            assertEquals("agent", gw.getJSONArray("firmware").getJSONObject(0).getString("module"));
            assertTrue(gw.getJSONArray("statistics").length() > 0);
            // the next ones follow the configured interval (2 s)
            long t = System.currentTimeMillis();
            assertNotNull(h.cloud.awaitMessage("statusA", 20000));
            assertNotNull(h.cloud.awaitMessage("statusA", 20000));
            assertTrue(System.currentTimeMillis() - t >= 1500);
            assertTrue(h.run("report 30").contains("error=9"), "no report on demand in PERIODIC mode");

            // results the server refuses change nothing: the registration stays out of sync
            results(h, "{'command':'get_registration_data','results_code':500}");
            List<CloudServerStandIn.Received> later = List.of();
            for (int i = 0, from = h.cloud.received().size(); i < 100 && later.size() < 2; i++, Thread.sleep(200)) {
                List<CloudServerStandIn.Received> all = h.cloud.received();
                later = all.subList(from, all.size()).stream().filter(m -> m.kind().equals("statusA")).toList();
            }
            assertFalse(gatewayStatus(later.get(1)).getJSONObject("status").getBoolean("registration_in_sync"));

            List<String> r = results(h,
                    "{'command':'get_parameters','parameters':[{'id':'50'},{'id':'81'},{'id':'999'},{'id':'11'}]}",
                    "{'command':'get_changed_parameters'}",
                    "{'command':'get_alarms','parameters':[{'id':'20'}]}",
                    "{'command':'get_logs','begin':'Tue, 3 Jun 2025 09:05:01 GMT','end':'Tue, 3 Jun 2025 10:05:01 GMT'}",
                    "{'command':'get_upgrade_details','assignment_id':1}",
                    "{'command':'reset_to_factory'}",
                    "{'command':'reboot'}",
                    "{'command':'get_capability_file'}",
                    "{'command':'get_activation_code'}",
                    "{'command':'get_registration_data'}",
                    "{'command':'get_changed_topology'}",
                    "{'command':'exec_command','string_cmd':'echo hello'}",
                    "{'command':'add_row'}",
                    "{'command':'no_such_task'}",
                    "{'parameters':[]}",
                    "{'command':'get_logs','begin':'yesterday','end':'today'}");
            JSONArray params = new JSONObject(r.get(0)).getJSONArray("result");
            assertEquals(3, params.length());
            assertEquals("50", params.getJSONObject(0).getString("id"));
            assertEquals(2, params.getJSONObject(0).getInt("value"));
            assertEquals("81", params.getJSONObject(1).getString("id"));
            assertTrue(params.getJSONObject(1).getBoolean("forced"));
            String osName = Files.readAllLines(Path.of("/etc/os-release")).stream().filter(l -> l.startsWith("NAME=")).findFirst().get();
            assertEquals(osName.substring(5).replace("\"", ""), params.getJSONObject(2).getString("value"), "the NAME line");
            assertTrue(r.get(1).contains("{\"id\":\"50\",\"value\":2}"));
            for (int i = 2; i <= 7; i++) {
                assertEquals(i == 4 ? "{\"result\":{\"message\":\"no upgrade performed\"}}" : UNSUPPORTED, r.get(i));
            }
            JSONObject code = new JSONObject(r.get(8)).getJSONObject("result");
            assertEquals("ACT-0001", code.getString("activation_code"));
            assertEquals("gw-0001", code.getString("did"));
            assertEquals("{\"result\":{\"ifaces\":[]}}", r.get(9));
            assertTrue(r.get(10).contains("\"illegal\"") && r.get(10).contains("Full topology was not requested"));
            assertEquals(0, new JSONObject(r.get(11)).getJSONObject("result").getInt("result_code"));
            assertEquals("hello\n", h.cloud.awaitMessage("output", 5000).body());
            assertTrue(r.get(12).contains("\"malformed\"") && r.get(12).contains("Task is not implemented"));
            assertTrue(r.get(13).contains("\"malformed\"") && r.get(13).contains("Unknown task command"));
            assertTrue(r.get(14).contains("\"malformed\"") && r.get(14).contains("Cannot get command"));
            assertTrue(r.get(15).contains("\"malformed\"") && r.get(15).contains("date format is invalid"));
            assertTrue(gatewayStatus(h.cloud.awaitMessage(m -> m.kind().equals("statusA") && m.body().contains("\"registration_in_sync\":true"), 20000))
                    .getJSONObject("status").getBoolean("config_in_sync"));

            // the sync interval goes through ConfigAdmin to updateConfiguration; the firmware list
            // comes as the JSON text the agent reports it in
            r = results(h, "{'command':'get_topology'}",
                    "{'command':'set_parameters','parameters':[{'id':'50','value':3}]}",
                    "{'command':'set_parameters','parameters':[{'id':'81','value':'[[\"7\",\"Sensor\",\"1.0\",\"100\",\"d\",1]]'}]}",
                    "{'command':'set_parameters','parameters':[{'id':'81','value':'not a list'}]}");
            assertEquals(List.of("{\"result\":[]}", OK, OK), r.subList(0, 3));
            assertTrue(r.get(3).contains("\"illegal\""));
            assertNotNull(h.cloud.awaitMessage(m -> m.kind().equals("statusA") && m.body().contains("\"interval\":4")
                    && m.body().contains("\"topology_in_sync\":true"), 20000));
            assertEquals(List.of("{\"result\":[]}"), results(h, "{'command':'get_changed_topology'}"));

            Files.createFile(dump.toPath());
            for (int i = 0; i < 100 && !(dumpTxt.exists() && Files.readString(dumpTxt.toPath()).contains("SetParameters")); i++) {
                Thread.sleep(100);
            }
            String text = Files.readString(dumpTxt.toPath());
            assertTrue(text.contains("did=gw-0001 uuid=" + uuid + " capFile=00080173/14 isActive=true"), text);
            assertTrue(text.contains("cloudReportingMode=PERIODIC syncMsgInterval=3"), text);
            assertFalse(dump.exists(), "the trigger is removed");
        } finally {
            dump.delete();
            dumpTxt.delete();
        }
    }

    private static boolean isAlarm(CloudServerStandIn.Received m, String id, String state) {
        if (!m.kind().equals("alarms")) {
            return false;
        }
        JSONObject alarm = new JSONObject(m.body()).getJSONArray("alarms").getJSONObject(0);
        return alarm.getString("id").equals(id) && alarm.getString("state").equals(state);
    }

    @Test
    void onDemandReportAndUsageAlarms() throws Exception {
        try (AgentHarness h = new AgentHarness()) {
            Properties cfg = h.config();
            cfg.setProperty("cloud.reporting.mode", "ON_DEMAND");
            cfg.setProperty("alarm.memory.usage.threshold", "0");
            cfg.setProperty("alarm.disk.usage.threshold", "0");
            h.start(cfg);
            assertTrue(h.run("report 60").contains("Result [ok"));
            assertNotNull(h.cloud.awaitMessage("statusA", 1000));
            String path = "/8/device/" + h.cloud.uuidOf("gw-0001") + "/alarms";
            for (String id : List.of("21", "22")) {   // memory, disk
                assertEquals(path, h.cloud.awaitMessage(m -> isAlarm(m, id, "set"), 20000).path());
            }
            assertEquals(1, h.cloud.received().stream().filter(m -> m.kind().equals("statusA")).count(),
                    "nothing is reported unasked");

            cfg.setProperty("alarm.memory.usage.threshold", "100");
            cfg.setProperty("alarm.disk.usage.threshold", "100");
            h.launcher.updateConfiguration(cfg);
            for (String id : List.of("21", "22")) {
                assertNotNull(h.cloud.awaitMessage(m -> isAlarm(m, id, "clear"), 20000));
            }
        }
    }
}
