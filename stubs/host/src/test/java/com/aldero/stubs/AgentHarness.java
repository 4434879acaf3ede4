package com.aldero.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The launcher with the agent bundle and the cloud server stand-in, as README starts them, in one
 * JVM; what the launcher's example prints is kept for the test to read.
 */
class AgentHarness implements AutoCloseable {
    final CloudServerStandIn cloud;
    final File workDir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    HostLauncher launcher;

    AgentHarness() throws Exception {
        workDir = Files.createTempDirectory("agent-home").toFile();
        cloud = new CloudServerStandIn(0, workDir);
        cloud.start();
    }

    /** The sample configuration, pointed at the stand-in, with a short sync interval. */
    Properties config() throws Exception {
        Properties cfg = new Properties();
        try (java.io.Reader r = Files.newBufferedReader(new File("../agent.cfg").toPath())) {
            cfg.load(r);
        }
        cfg.setProperty("agent.bootstrap.info", bootstrapInfo("80173"));
        cfg.setProperty("agent.sdk.sync.msg.interval", "2");
        return cfg;
    }

    String bootstrapInfo(String modelId) {
        JSONObject info = new JSONObject().put("did", "gw-0001").put("use_ssl", false).put("activation_code", "ACT-0001")
                .put("server", new JSONObject().put("host", "127.0.0.1").put("port", cloud.getPort()))
                .put("device_model_id", modelId);
        return Base64.getEncoder().encodeToString(info.toString().getBytes(StandardCharsets.UTF_8));
    }

    AgentHarness start(Properties cfg) throws Exception {
        launcher = new HostLauncher(new File("target/bundles"), workDir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        launcher.start(cfg);
        return this;
    }

    /** Runs one typed line of the example consumer and returns what it printed. */
    String run(String line) throws Exception {
        int from;
        synchronized (printed) {
            from = printed.size();
        }
        launcher.runCommand(line);
        return printed().substring(from);
    }

    String printed() {
        synchronized (printed) {
            return printed.toString(StandardCharsets.UTF_8);
        }
    }

    /** Waits until the example has printed the text. */
    boolean awaitPrinted(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!printed().contains(text)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    @Override
    public void close() throws Exception {
        if (launcher != null) {
            launcher.stop();
        }
        cloud.stop();
    }
}
