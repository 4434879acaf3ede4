/*
 * Stand-in for the edge runtime that hosts the agent bundle (not to be had here): boots Apache
 * Felix with SCR and ConfigAdmin, exports from the system bundle the packages that the stand-ins on
 * its class path share with the agent, registers the com.ge.dspmicro stand-in services, sets
 * predix.home.dir to a work folder, puts the configuration from a .cfg file, installs and starts the
 * bundles. It also holds the one short example of another bundle using the agent's API: typed lines
 * call DevicesFacade, and a NotificationReceiver prints what it receives.
 */
package com.aldero.stubs;

import com.aldero.osgiagent.api.DevicesFacade;
import com.aldero.osgiagent.api.Result;
import com.aldero.osgiagent.model.Device;
import com.aldero.osgiagent.model.Parameter;
import com.aldero.osgiagent.notifications.api.NotificationReceiver;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.device.api.commandframework.ShellCommandDispatcher;
import com.ge.dspmicro.httpclient.api.HttpClientFactoryStandIn;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class HostLauncher {
    public static final String PID = "com.aldero.osgiagent.impl.DevicesService";

    /** What the system bundle exports: the packages the class path shares with the agent. */
    private static final String SYSTEM_PACKAGES_EXTRA = String.join(",",
            "org.json.me", "com.ge.dspmicro.httpclient.api", "com.ge.dspmicro.device.api.commandframework",
            "org.slf4j;version=2.0.17", "org.osgi.service.cm;version=1.6.1",
            "org.apache.http;version=4.4.16", "org.apache.http.entity;version=4.4.16",
            "org.apache.http.message;version=4.4.16", "org.apache.http.protocol;version=4.4.16",
            "org.apache.http.util;version=4.4.16", "org.apache.http.client;version=4.5.14",
            "org.apache.http.client.config;version=4.5.14", "org.apache.http.client.entity;version=4.5.14",
            "org.apache.http.client.methods;version=4.5.14", "org.apache.http.impl.client;version=4.5.14",
            "com.aldero.osgiagent.api;version=6.0.51", "com.aldero.osgiagent.model;version=6.0.51",
            "com.aldero.osgiagent.notifications.api;version=6.0.51");

    private final Framework framework;
    private final File bundlesDir;
    private final PrintStream out;
    private ServiceTracker<DevicesFacade, DevicesFacade> facadeTracker;

    public HostLauncher(File bundlesDir, File workDir, PrintStream out) {
        this.bundlesDir = bundlesDir;
        this.out = out;
        System.setProperty("predix.home.dir", workDir.getAbsolutePath());
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(workDir, "felix-cache").getAbsolutePath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SYSTEM_PACKAGES_EXTRA);
        framework = new FrameworkFactory().newFramework(config);
    }

    /** Starts the framework, puts the configuration, registers the stand-ins, then starts the bundles. */
    public void start(Properties agentConfig) throws Exception {
        framework.start();
        BundleContext ctx = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<>();
        File[] jars = bundlesDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            throw new IOException("No bundles in " + bundlesDir);
        }
        for (File jar : jars) {
            bundles.add(ctx.installBundle(jar.toURI().toString()));
        }
        for (Bundle b : bundles) {
            if (b.getHeaders().get(Constants.FRAGMENT_HOST) == null && !isAgent(b)) {
                b.start();
            }
        }
        updateConfiguration(agentConfig);

        HttpClientFactoryStandIn httpClients = new HttpClientFactoryStandIn();
        ctx.registerService(new String[] {IHttpClientFactory.class.getName(), IPredixCloudHttpClientFactory.class.getName()}, httpClients, null);
        ctx.registerService(ICommandDispatcher.class, new ShellCommandDispatcher(), null);
        ctx.registerService(NotificationReceiver.class, new PrintingReceiver(), null);
        facadeTracker = new ServiceTracker<>(ctx, DevicesFacade.class, null);
        facadeTracker.open();

        for (Bundle b : bundles) {
            if (isAgent(b)) {
                b.start();
            }
        }
    }

    private static boolean isAgent(Bundle b) {
        return "com.aldero.osgiagent".equals(b.getSymbolicName());
    }

    /** Puts the agent's configuration through ConfigAdmin; every value as a String. */
    public void updateConfiguration(Properties agentConfig) throws Exception {
        ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> cm = new ServiceTracker<>(framework.getBundleContext(), ConfigurationAdmin.class, null);
        cm.open();
        try {
            ConfigurationAdmin admin = cm.waitForService(10000);
            if (admin == null) {
                throw new IllegalStateException("ConfigurationAdmin is not available");
            }
            Configuration configuration = admin.getConfiguration(PID, null);
            Hashtable<String, Object> props = new Hashtable<>();
            for (String key : agentConfig.stringPropertyNames()) {
                props.put(key, agentConfig.getProperty(key));
            }
            configuration.update(props);
        } finally {
            cm.close();
        }
    }

    public DevicesFacade facade(long timeoutMs) throws InterruptedException {
        return facadeTracker.waitForService(timeoutMs);
    }

    public Framework framework() {
        return framework;
    }

    public void stop() throws Exception {
        if (facadeTracker != null) {
            facadeTracker.close();
        }
        framework.stop();
        framework.waitForStop(20000);
    }

    /**
     * The example consumer: one typed line, one call of DevicesFacade, its Result printed.
     * Returns false on "quit".
     */
    public boolean runCommand(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) {
            return true;
        }
        DevicesFacade facade = facade(10000);
        if (facade == null && !"quit".equals(w[0])) {
            out.println("DevicesFacade is not available");
            return true;
        }
        Future<? extends Result<?>> result;
        switch (w[0]) {
            case "devices":
                result = facade.getDevices();
                break;
            case "params":
                result = facade.getAllParameters(w[1]);
                break;
            case "param":
                result = facade.getParameter(w[1], Integer.parseInt(w[2]));
                break;
            case "set": {
                List<Parameter> params = new ArrayList<>();
                for (int i = 2; i + 2 < w.length; i += 3) {
                    params.add(parameter(Integer.parseInt(w[i]), w[i + 1], w[i + 2]));
                }
                result = params.size() == 1 ? facade.setParameter(w[1], params.get(0)) : facade.setParameters(w[1], params);
                break;
            }
            case "report":
                result = facade.reportToCloud(Integer.parseInt(w[1]));
                break;
            case "config": {
                Properties config = new Properties();
                try (FileReader reader = new FileReader(w[1])) {
                    config.load(reader);
                }
                updateConfiguration(config);
                out.println("Configuration put from " + w[1]);
                return true;
            }
            case "quit":
                return false;
            default:
                out.println("Commands: devices | params <device> | param <device> <id> | "
                        + "set <device> <id> <type> <value> [<id> <type> <value> ...] | report <seconds> | config <file.cfg> | quit");
                return true;
        }
        out.println("Result: " + result.get(60, TimeUnit.SECONDS));
        return true;
    }

    /** A parameter typed on the command line; type is one of the parameter types, e.g. int. */
    static Parameter parameter(int id, String type, String value) {
        switch (type) {
            case "boolean": return Parameter.makeBoolean(id, Boolean.valueOf(value));
            case "byte": return Parameter.makeByte(id, Byte.valueOf(value));
            case "short": return Parameter.makeShort(id, Short.valueOf(value));
            case "int": return Parameter.makeInteger(id, Integer.valueOf(value));
            case "long": return Parameter.makeLong(id, Long.valueOf(value));
            case "float": return Parameter.makeFloat(id, Float.valueOf(value));
            case "double": return Parameter.makeDouble(id, Double.valueOf(value));
            default: return Parameter.makeString(id, value);
        }
    }

    /** The example receiver: prints each notification. */
    private final class PrintingReceiver implements NotificationReceiver {
        @Override
        public void deviceRegistered(Device device) {
            out.println("Notification: deviceRegistered " + device);
        }

        @Override
        public void deviceUnregistered(String deviceId) {
            out.println("Notification: deviceUnregistered " + deviceId);
        }

        @Override
        public void parametersUpdated(String deviceId, Collection<Parameter> parameters) {
            out.println("Notification: parametersUpdated " + deviceId + " " + parameters);
        }
    }

    /** Arguments: the .cfg file, then optionally the work folder and the bundles folder. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: HostLauncher <agent.cfg> [work folder] [bundles folder]");
            System.exit(2);
        }
        Properties config = new Properties();
        try (FileReader reader = new FileReader(args[0])) {
            config.load(reader);
        }
        File workDir = new File(args.length > 1 ? args[1] : "agent-home");
        File bundlesDir = new File(args.length > 2 ? args[2] : "stubs/host/target/bundles");
        HostLauncher launcher = new HostLauncher(bundlesDir, workDir, System.out);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                launcher.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        launcher.start(config);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!launcher.runCommand(line)) {
                    break;
                }
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        System.exit(0);
    }
}
