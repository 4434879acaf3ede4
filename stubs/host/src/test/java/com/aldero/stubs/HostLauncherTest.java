package com.aldero.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class HostLauncherTest {

    private static Set<String> threadNames() {
        return Thread.getAllStackTraces().keySet().stream().filter(Thread::isAlive).map(Thread::getName).collect(Collectors.toSet());
    }

    @Test
    void startsAgentInFrameworkAndStopsItsThreads() throws Exception {
        Set<String> before = threadNames();
        try (AgentHarness h = new AgentHarness()) {
            Properties cfg = h.config();
            h.start(cfg);
            Bundle agent = null;
            for (Bundle b : h.launcher.framework().getBundleContext().getBundles()) {
                if ("com.aldero.osgiagent".equals(b.getSymbolicName())) {
                    agent = b;
                }
            }
            assertEquals(Bundle.ACTIVE, agent.getState());
            assertNotNull(h.cloud.awaitMessage("statusA", 20000), "the Agent thread reports to the cloud");
            assertTrue(h.run("devices").contains("Result [ok, value=[]]"));

            // a changed configuration reaches updateConfiguration: the new interval is reported
            cfg.setProperty("agent.sdk.sync.msg.interval", "7");
            h.launcher.updateConfiguration(cfg);
            assertNotNull(h.cloud.awaitMessage(m -> m.kind().equals("statusA") && m.body().contains("\"interval\":8"), 20000));

            // a package upgrade runs on the package manager's own thread, which stopping ends too
            h.cloud.addTask(new JSONObject().put("device", "gw-0001").put("command", "upgrade_firmware").put("assignment_id", 1)
                    .put("module", "agent").put("type", "app").put("size", 1).put("signature", "00")
                    .put("url", "http://127.0.0.1:" + h.cloud.getPort() + "/packages/none.zip"));
            assertNotNull(h.cloud.awaitMessage("task-results", 20000));

        }
        Thread.sleep(1000);
        Set<String> left = threadNames();
        left.removeAll(before);
        left.removeIf(n -> n.startsWith("FelixResolver"));
        assertEquals(Set.of(), left, "threads left after stopping");
    }

    @Test
    void withoutUsableBootstrapInfoTheFacadeAnswersNotRunning() throws Exception {
        try (AgentHarness h = new AgentHarness()) {
            Properties cfg = h.config();
            cfg.setProperty("agent.bootstrap.info", "");
            h.start(cfg);
            assertTrue(h.run("devices").contains("error=8"));
            cfg.setProperty("agent.bootstrap.info", h.bootstrapInfo("80100"));
            h.launcher.updateConfiguration(cfg);
            assertTrue(h.run("param gw-0001 50").contains("error=8"));
            // a usable configuration arriving later starts the agent
            cfg.setProperty("agent.bootstrap.info", h.bootstrapInfo("80173"));
            h.launcher.updateConfiguration(cfg);
            assertNotNull(h.cloud.awaitMessage("statusA", 20000));
            assertTrue(h.run("devices").contains("Result [ok"));
        }
    }
}
