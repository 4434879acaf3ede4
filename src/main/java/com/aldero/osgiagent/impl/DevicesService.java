/*
 * Implements the OSGi-facing devices facade: OSGi calls activate, updateConfiguration and
 * deactivate, and binds optional services (notification receivers, a command dispatcher and two
 * HTTP client factories) through the set/unset methods. All agent state lives in the
 * AgentOsgiGlobals singleton, whose running flag gates every facade call and notification. Each
 * facade query is wrapped in a Callable and submitted to the shared executor, so callers get a
 * Future holding a Result with either a value or an error code. Device lookups go through
 * getOsgiDevice, and notifications are fanned out to the bound receivers on the same executor. A
 * BundleTracker only logs bundle lifecycle changes for debugging.
 */
package com.aldero.osgiagent.impl;

import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.aldero.agent.Agent;
import com.aldero.agentcomm.AgentException;
import com.aldero.osgiagent.api.DevicesFacade;
import com.aldero.osgiagent.api.Result;
import com.aldero.osgiagent.impl.devices.AbstractChildDevice;
import com.aldero.osgiagent.model.Device;
import com.aldero.osgiagent.model.Parameter;
import com.aldero.osgiagent.notifications.api.NotificationReceiver;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.BundleTracker;
import org.osgi.util.tracker.BundleTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aldero OSGi agent facade for the OSGi environment.
 * Provides access to devices and parameters.
 */
public class DevicesService implements DevicesFacade {
    private static final Logger log = LoggerFactory.getLogger(DevicesService.class);

    /**
     * Receivers are added and removed by OSGi on one thread and iterated from executor tasks on
     * another. The synchronized wrapper makes add/remove safe, but iteration must still hold its
     * monitor, which the notif methods do.
     */
    private final Collection<NotificationReceiver> notificationReceivers = Collections.synchronizedCollection(new LinkedList<NotificationReceiver>());



    // indicates how many seconds to wait before forcing shutdown
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 2;
    
    // bundle tracker
    private MyBundleTracker bundleTracker;
    
    // bundle version
    public static final int VERSION_MAJOR = 6;
    /**
     * These three numbers are the agent's own version, appended after the SDK version in
     * agentVerStr: with SDK version S the string becomes "S_6.0.51".
     */
    public static final int VERSION_MINOR = 0;
    public static final int VERSION_REVISION = 51;
    
    // agent version string
    private static final String agentVerStr = String.format("%s_%d.%d.%d",
            Agent.getSDKVersion(), VERSION_MAJOR, VERSION_MINOR, VERSION_REVISION);
    
    
    /**
     * Computed once when the class loads, so the SDK version reported here is the one seen at that
     * moment.
     */
    public static String getAgentVersion() {
        return agentVerStr;
    }
    
    // #####################################################################
    // ##   activation and configuration (called while activation)   ############################
    // #####################################################################
    /**
     * called by OSGi on Agent activation
     */
    public void activate(ComponentContext ctx, Map<String, ?> props) {
        log.info("Activating {}...", this.getClass().getName());
        log.debug("OSGi properties: {}", props.entrySet());
        log.info("Agent version: {}", getAgentVersion());
        

        // init receives the OSGi properties and this service; the SDK start is only attempted when
        // init reports success. tryToStartAgentSdk is also called from updateConfiguration and
        // from both HTTP client factory binders, so a start is attempted again whenever one of
        // those later arrives.
        boolean agentInitialized = AgentInitializer.init(props, this);
        if (agentInitialized) {
            AgentInitializer.tryToStartAgentSdk();
        }

        // track bundles in all states except ACTIVE
        final int trackStates = Bundle.UNINSTALLED | Bundle.INSTALLED | Bundle.RESOLVED | Bundle.STARTING | Bundle.STOPPING;
        // The tracker is given a null customizer, so per the OSGi BundleTracker contract it calls
        // its own addingBundle/modifiedBundle/removedBundle overrides. Because ACTIVE is excluded
        // from the mask, a bundle that becomes active leaves the tracked set and is reported
        // through removedBundle.
        bundleTracker = new MyBundleTracker(ctx.getBundleContext(), trackStates, null);
        bundleTracker.open();
    }
    
    /**
     * called by OSGi on Agent de-activation
     */
    public void deactivate(ComponentContext ctx) {
        log.info("Deactivating {}...", this.getClass().getName());
        // deactivate only closes the bundle tracker when the agent never came up.
        if (!AgentOsgiGlobals.getInstance().running) {
            // In this branch the executor, scheduler, threads and SDK are not touched, and
            // bundleTracker keeps its reference.
            log.warn("Agent is not running");
            bundleTracker.close();
            return;
        }
        // Cleared first, so facade calls and notifications are refused rather than submitted to
        // the executor being shut down.
        AgentOsgiGlobals.getInstance().running = false;

        // shutdownNow interrupts running tasks and drops queued ones; pending facade Futures that
        // never started are therefore never completed.
        AgentOsgiGlobals.getInstance().executor.shutdownNow();
        AgentOsgiGlobals.getInstance().scheduler.shutdownNow();

        try {
            // Only the executor is awaited, for at most SHUTDOWN_TIMEOUT_SECONDS (2 s); the
            // scheduler is shut down but not waited for. Either outcome continues with the
            // teardown below.
            if (!AgentOsgiGlobals.getInstance().executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                log.warn("Devices service did not finish work in {} seconds", SHUTDOWN_TIMEOUT_SECONDS);
            } else {
                log.info("Stopping devices service done");
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the OSGi thread calling deactivate can still see it;
            // teardown continues regardless.
            Thread.currentThread().interrupt();
        }


        // Closed after the executors so no bundle events are logged while tasks finish; set to
        // null so a later activate builds a fresh tracker.
        bundleTracker.close();
        bundleTracker = null;
        
        // Each component is stopped only if present and then nulled, so a partially initialized
        // agent is torn down without null dereferences and a second deactivate finds nothing to
        // stop.
        if (AgentOsgiGlobals.getInstance().commThread != null) {
            AgentOsgiGlobals.getInstance().commThread.stop();
            AgentOsgiGlobals.getInstance().commThread = null;
        }
        
        if (AgentOsgiGlobals.getInstance().amp != null) {
            AgentOsgiGlobals.getInstance().amp.stop();
            AgentOsgiGlobals.getInstance().amp = null;
        }

        if (AgentOsgiGlobals.getInstance().pkgManager != null) {
            AgentOsgiGlobals.getInstance().pkgManager.stop();
            AgentOsgiGlobals.getInstance().pkgManager = null;
        }
        
        // The SDK is stopped after the comm thread and amp.
        stopAgentSdk();
        
        log.info("Agent deactivated");
    }
    
    /**
     * called by OSGi on updating configuration
     */
    public void updateConfiguration(Map<String, ?> props) {
        // Two paths: if the agent is not running, the new properties go to init (and, on success,
        // an SDK start), and nothing else here is applied; otherwise each setting below is pushed
        // into the live components.
        log.debug("Updating OSGi component properties: {}", props.entrySet());
        if (!AgentOsgiGlobals.getInstance().running) {
            log.info("Agent is not running, trying to init...");
            if (AgentInitializer.init(props, this)) {
                AgentInitializer.tryToStartAgentSdk();
            }
            return;
        }

        // Settings that belong to the SDK are applied only while agentSettings exists; it is
        // nulled by stopAgentSdk.
        if (AgentOsgiGlobals.getInstance().agentSettings != null) {
            // ON_DEMAND cloud reporting
            String reportingMode = AgentOsgiProperties.getStringValue(props, AgentOsgiProperties.Prop.CLOUD_REPORTING_MODE, "PERIODIC");
            // Compared case-insensitively; any other value, including the default "PERIODIC",
            // disables on-demand reporting, which reportToCloud later checks and answers with
            // error 9.
            if (reportingMode.equalsIgnoreCase("ON_DEMAND")) {
                AgentOsgiGlobals.getInstance().agentSettings.enableOnDemandReporting();
            } else {
                AgentOsgiGlobals.getInstance().agentSettings.disableOnDemandReporting();
            }

            // sync msg interval
            int currInterval = AgentOsgiGlobals.getInstance().agentSettings.getSyncMsgInterval();
            // Defaults to 30 when the property is absent. A sync message is forced only when the
            // value actually changes, so reapplying the same configuration sends nothing extra.
            int newInterval = AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.AGENT_SDK_SYNC_MSG_INTERVAL, 30);
            if (currInterval != newInterval) {
                log.debug("Updating Agent SDK sync msg interval: {} -> {}", currInterval, newInterval);
                AgentOsgiGlobals.getInstance().agentSettings.setSyncMsgInterval(newInterval);
                // send sync msg in order to reduce the time to apply new interval
                AgentOsgiGlobals.getInstance().agent.forceSyncMsg();
            }

            // sync msg interval margin
            int currIntervalMargin = AgentOsgiGlobals.getInstance().agentSettings.getSyncMsgIntervalMargin();
            // Defaults to 1. If both the interval and the margin change in one update,
            // forceSyncMsg is called twice.
            int newIntervalMargin = AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.AGENT_SDK_SYNC_MSG_INTERVAL_MARGIN, 1);
            if (currIntervalMargin != newIntervalMargin) {
                log.debug("Updating Agent SDK sync msg interval margin: {} -> {}", currIntervalMargin, newIntervalMargin);
                AgentOsgiGlobals.getInstance().agentSettings.setSyncMsgIntervalMargin(newIntervalMargin);
                // send sync msg in order to reduce the time to apply new interval margin
                AgentOsgiGlobals.getInstance().agent.forceSyncMsg();
            }
        }

        // Defaults to 5 parallel OTA firmware upgrades when unset.
        if (AgentOsgiGlobals.getInstance().otaUpgrManager != null) {
            AgentOsgiGlobals.getInstance().otaUpgrManager.setMaxNumOfRunningOtaFwUpgrades(
                    AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.OTA_MAX_NUMBER_OF_RUNNING_FW_UPGRADES, 5));
        }
        
        // Defaults are 1 for the simple device printout interval and 5 for the detailed one;
        // nothing is applied when the comm thread does not exist.
        if (AgentOsgiGlobals.getInstance().commThread != null) {
            AgentOsgiGlobals.getInstance().commThread.setPrintDevsSimpleInfoIntl(
                    AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.PRINT_DEVICES_SIMPLE_INFO_INTERVAL, 1));
            AgentOsgiGlobals.getInstance().commThread.setPrintDevsDetailedInfoIntl(
                    AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.PRINT_DEVICES_DETAILED_INFO_INTERVAL, 5));
        }

        // These plain global fields are overwritten on every update while running, using the shown
        // defaults (false, 5, false) for missing properties.
        AgentOsgiGlobals.getInstance().useGeHttpClientWithoutTokens = AgentOsgiProperties.getBoolValue(props, AgentOsgiProperties.Prop.USE_GE_HTTP_CLIENT_WITHOUT_TOKENS, false);
        AgentOsgiGlobals.getInstance().httpConnectionTimeout = AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.HTTP_CONNECTION_TIMEOUT, 5);
        AgentOsgiGlobals.getInstance().useTwoStepDownload = AgentOsgiProperties.getBoolValue(props, AgentOsgiProperties.Prop.USE_TWO_STEP_DOWNLOAD, false);

        // Defaults to 10 when the property is missing.
        AgentOsgiGlobals.getInstance().otaFwUpgrBlockingPeriod = AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.OTA_DEVICE_UPGRADE_BLOCKING_PERIOD, 10);

        // Enable or disable sending statistics to AirSync
        AgentOsgiGlobals.getInstance().sendStatisticsToAirSync = AgentOsgiProperties.getBoolValue(props, AgentOsgiProperties.Prop.SEND_STATISTICS_TO_AIRSYNC, true);

        // Defaults to 300 when the property is missing.
        AgentOsgiGlobals.getInstance().packageExpirationTimeout = AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.PACKAGE_EXPIRATION_TIMEOUT, 300);

        // Defaults to 30. The three alarm thresholds that follow default to 90 and are passed
        // through AgentMiscUtils.forceIntRange with limits 0 and 100, since they are percentages.
        AgentOsgiGlobals.getInstance().packageDownloadRetryBackoff = AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.PACKAGE_DOWNLOAD_RETRY_BACKOFF, 30);

        // In percentage
        AgentOsgiGlobals.getInstance().alarmCpuUsageThreshold = AgentMiscUtils.forceIntRange(AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.ALARM_CPU_USAGE_THRESHOLD, 90), 0, 100);

        // In percentage
        AgentOsgiGlobals.getInstance().alarmMemoryUsageThreshold = AgentMiscUtils.forceIntRange(AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.ALARM_MEMORY_USAGE_THRESHOLD, 90), 0, 100);

        // In percentage
        AgentOsgiGlobals.getInstance().alarmDiskUsageThreshold = AgentMiscUtils.forceIntRange(AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.ALARM_DISK_USAGE_THRESHOLD, 90), 0, 100);
    }
    // #####################################################################
    // ##   notification receivers   ############################################
    // #####################################################################
    /**
     * called by OSGi on addition of notification receiver
     */
    public void setNotificationReceiver(NotificationReceiver notificationReceiver) {
        log.info("Adding notification receiver: {}", notificationReceiver);
        // A receiver bound before the agent runs is kept and will get notifications once running
        // becomes true.
        this.notificationReceivers.add(notificationReceiver);
    }

    /**
     * called by OSGi on removal of notification receiver
     */
    public void unsetNotificationReceiver(NotificationReceiver notificationReceiver) {
        log.info("Removing notification receiver: {}", notificationReceiver);
        // Removal and iteration share the collection's monitor, so a receiver cannot be removed in
        // the middle of a notification loop.
        this.notificationReceivers.remove(notificationReceiver);
    }  

    /**
     * Commands framework
     * called by OSGi when an ICommandDispatcher is set
     */
    public void setCommandDispatcher(ICommandDispatcher commandDispatcher) {
        log.debug("## setCommandDispatcher: {}", commandDispatcher);
        // Stored globally for other agent code to read; unset simply nulls it, so readers must
        // allow for null.
        AgentOsgiGlobals.getInstance().commandDispatcher = commandDispatcher;
    }
    
    /**
     * Commands framework
     * called by OSGi when the ICommandDispatcher is unset
     */
    public void unsetCommandDispatcher(ICommandDispatcher unused) {
        log.debug("## unsetCommandDispatcher");
        AgentOsgiGlobals.getInstance().commandDispatcher = null;
    }

    /**
     * Called by OSGi when IPredixCloudHttpClientFactory is set.
     * Creates the HTTP client with tokens and tries to start the Agent SDK.
     */
    public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixCloudHttpClientFactory) {
        log.debug("## setPredixCloudHttpClientFactory: {}", predixCloudHttpClientFactory);
        // The factory is stored before the client is created so the unset method can later hand
        // the client back to the same factory.
        AgentOsgiGlobals.getInstance().predixCloudHttpClientFactory = predixCloudHttpClientFactory;
        try {
            // On ConfigurationException the factory stays stored but httpClientUaa keeps its
            // previous value, and the SDK start is not attempted from here.
            AgentOsgiGlobals.getInstance().httpClientUaa = predixCloudHttpClientFactory.createPredixCloudHttpClient();
        } catch (ConfigurationException ex) {
            log.error("Cannot create HTTP client with tokens: {}", ex.getMessage());
            return;
        }
        // Attempted only after the client with tokens exists.
        AgentInitializer.tryToStartAgentSdk();
    }

    /**
     * called by OSGi if IPredixCloudHttpClientFactory is unset.
     */
    public void unsetPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixCloudHttpClientFactory) {
        log.debug("## unsetPredixCloudHttpClientFactory");
        // The client is returned to the factory that created it before both references are
        // cleared.
        AgentOsgiGlobals.getInstance().predixCloudHttpClientFactory.deleteHttpClient(AgentOsgiGlobals.getInstance().httpClientUaa);
        AgentOsgiGlobals.getInstance().httpClientUaa = null;
        AgentOsgiGlobals.getInstance().predixCloudHttpClientFactory = null;
    }
    
    /**
     * Called by OSGi on service set.
     * Creates the HTTP client without tokens and tries to start the Agent SDK.
     */
    public void setHttpClientFactory(IHttpClientFactory httpClientFactory){
        log.debug("## setHttpClientFactory: {}", httpClientFactory);
        AgentOsgiGlobals.getInstance().httpClientFactory = httpClientFactory;
        // Unlike the token client, creation here has no checked exception, so the SDK start is
        // always attempted afterwards.
        AgentOsgiGlobals.getInstance().httpClientNoUaa = httpClientFactory.createHttpClient();
        AgentInitializer.tryToStartAgentSdk();
    }
    
    /**
     * called by OSGi if IHttpClientFactory is unset 
     */
 public void unsetHttpClientFactory(IHttpClientFactory httpClientFactory) {
        log.debug("## unsetHttpClientFactory");
        // Mirrors unsetPredixCloudHttpClientFactory: delete through the stored factory, then clear
        // the client and factory.
        AgentOsgiGlobals.getInstance().httpClientFactory.deleteHttpClient(AgentOsgiGlobals.getInstance().httpClientNoUaa);
        AgentOsgiGlobals.getInstance().httpClientNoUaa = null;
        AgentOsgiGlobals.getInstance().httpClientFactory = null;
    }
    // #####################################################################
    // ##   private helpers   ##################################################
    // #####################################################################
    /**
     * Returns the active device with the given id.
     * @throws OsgiDeviceException if the device is not found or not active
     */
    private OsgiApiDevice getOsgiDevice(String deviceId) throws OsgiDeviceException {
        // AbstractChildDevice is returned as an OsgiApiDevice, so the facade only uses the
        // parameter API declared there. Error codes: 1 for an unknown id, 5 for an inactive
        // device.
        final AbstractChildDevice dev = AgentOsgiGlobals.getInstance().devManager.getDeviceByDeviceId(deviceId);
        if (dev == null)
            throw new OsgiDeviceException(1, "Device not found: " + deviceId);
        // An inactive device is treated as unavailable even though it is still known to the device
        // manager.
        if (!dev.isActive())
            throw new OsgiDeviceException(5, "Device is not active: " + deviceId);

        return dev;
    }

    // #####################################################################
    // ##   DevicesFacade
    // #####################################################################
    @Override
    public Future<Result<Collection<Device>>> getDevices() {
        // Every facade method follows one pattern: log the call, refuse with error 8 when not
        // running, otherwise run the work on the shared executor.
        log.info("OSGi Service: called getDevices");

        if (!AgentOsgiGlobals.getInstance().running) {
            log.error("Agent is not running");
            // constantFuture returns an already completed Future, so callers get the error at once
            // without anything being queued.
            return ConcurrentUtils.constantFuture(Result.<Collection<Device>>error(8, "Agent is not running"));
        }

            
        // The device list is read on the executor thread when the task runs, not when getDevices
        // is called.
        return AgentOsgiGlobals.getInstance().executor.submit(new Callable<Result<Collection<Device>>>() {
            @Override
            public Result<Collection<Device>> call() {
                Collection<Device> devs = new LinkedList<>();
                // Only active devices are included; for example, with three known devices of which
                // one is inactive, the list holds two Device descriptions.
                for (AbstractChildDevice d: AgentOsgiGlobals.getInstance().devManager.getDevices()) {
                    if (d.isActive()) {
                        devs.add(d.getOsgiDevice());
                    }
                }
                log.info("OSGi Service: getDevices returns: {}", devs);
                return Result.ok(devs);
            }
        });
    }

    
    @Override
    public Future<Result<Collection<Parameter>>> getAllParameters(final String deviceId) {
        log.info("OSGi Service: called getAllParameters: {}", deviceId);

        if (!AgentOsgiGlobals.getInstance().running) {
            log.error("Agent is not running");
            return ConcurrentUtils.constantFuture(Result.<Collection<Parameter>>error(8, "Agent is not running"));
        }

            
        return AgentOsgiGlobals.getInstance().executor.submit(new Callable<Result<Collection<Parameter>>>() {
            @Override
            public Result<Collection<Parameter>> call() {
                try {
                    // OsgiDeviceException from the lookup (codes 1 or 5) or from the device itself
                    // is turned into an error Result, so the Future completes normally instead of
                    // failing.
                    final OsgiApiDevice dev = getOsgiDevice(deviceId);
                    Collection<Parameter> params = dev.osgiGetAllParameters();
                    log.info("OSGi Service: getAllParameters returns: {}", params);
                    return Result.ok(params);
                } catch (OsgiDeviceException ex) {
                    // The error code comes from the exception, e.g. 2 when the device throws
                    // OsgiDeviceParameterNotFoundException.
                    log.error("OSGi Service: getAllParameters returns error: {}/'{}'", ex.getErrorCode(), ex.getErrorMsg());
                    return Result.<Collection<Parameter>>error(ex.getErrorCode(), ex.getErrorMsg());
                }
            }
        });
    }
    
    @Override
    public Future<Result<Parameter>> getParameter(final String deviceId, final int parameterId) {
        log.info("OSGi Service: called getParameter: {}/{}", deviceId, parameterId);

        if (!AgentOsgiGlobals.getInstance().running) {
            log.error("Agent is not running");
            return ConcurrentUtils.constantFuture(Result.<Parameter>error(8, "Agent is not running"));
        }

            
        return AgentOsgiGlobals.getInstance().executor.submit(new Callable<Result<Parameter>>() {
            @Override
            public Result<Parameter> call() {
                try {
                    final OsgiApiDevice dev = getOsgiDevice(deviceId);
                    // The parameter is looked up by its numeric id; subclasses thrown by the
                    // device keep their own codes in the returned Result.
                    Parameter param = dev.osgiGetParameter(parameterId);
                    log.info("OSGi Service: getParameter returns: {}", param);
                    return Result.ok(param);
                } catch (OsgiDeviceException ex) {
                    log.error("OSGi Service: getParameter returns error: {}/'{}'", ex.getErrorCode(), ex.getErrorMsg());
                    return Result.<Parameter>error(ex.getErrorCode(), ex.getErrorMsg());
                }
            }
        });
    }
    
    @Override
    public Future<Result<Void>> setParameter(final String deviceId, final Parameter parameter) {
        log.info("OSGi Service: called setParameter: {}/{}", deviceId, parameter);

        if (!AgentOsgiGlobals.getInstance().running) {
            log.error("Agent is not running");
            return ConcurrentUtils.constantFuture(Result.<Void>error(8, "Agent is not running"));
        }

            
        // The Future carries no value; completion with ok(null) means the device accepted the
        // parameter.
        return AgentOsgiGlobals.getInstance().executor.submit(new Callable<Result<Void>>() {
            @Override
            public Result<Void> call() {
                try {
                    final OsgiApiDevice dev = getOsgiDevice(deviceId);
                    // A parameter the device cannot write can surface as
                    // OsgiDeviceParameterNotWriteAbleException, which becomes error 3.
                    dev.osgiSetParameter(parameter);
                    log.info("OSGi Service: setParameter returns: OK");
                    return Result.<Void>ok(null);
                } catch (OsgiDeviceException ex) {
                    log.error("OSGi Service: setParameter returns error: {}/'{}'", ex.getErrorCode(), ex.getErrorMsg());
                    return Result.<Void>error(ex.getErrorCode(), ex.getErrorMsg());
                }
            }
        });
    }
    
    /**
     * Same flow as setParameter, but the whole collection is handed to the device in one call.
     */
    public Future<Result<Void>> setParameters(final String deviceId, final Collection<Parameter> parameters) {
        log.info("OSGi Service: called setParameters: {}/{}", deviceId, parameters);

        if (!AgentOsgiGlobals.getInstance().running) {
            log.error("Agent is not running");
            return ConcurrentUtils.constantFuture(Result.<Void>error(8, "Agent is not running"));
        }

            
        return AgentOsgiGlobals.getInstance().executor.submit(new Callable<Result<Void>>() {
            @Override
            public Result<Void> call() {
                try {
                    final OsgiApiDevice dev = getOsgiDevice(deviceId);
                    // Whether the collection is applied all-or-nothing is up to the device
                    // implementation; any OsgiDeviceException becomes a single error Result.
                    dev.osgiSetParameters(parameters);
                    log.info("OSGi Service: setParameters returns: OK");
                    return Result.<Void>ok(null);
                } catch (OsgiDeviceException ex) {
                    log.error("OSGi Service: setParameters returns error: {}/'{}'", ex.getErrorCode(), ex.getErrorMsg());
                    return Result.<Void>error(ex.getErrorCode(), ex.getErrorMsg());
                }
            }
        });
    }

    /**
     * Error codes produced here: 8 (not running), 9 (on-demand disabled), 10 (interval not
     * positive), 7 (AgentException from the SDK).
     */
    @Override
    public Future<Result<Void>> reportToCloud(final int reportingInterval) {
        log.debug("OSGi Service: called reportToCloud");

        if (!AgentOsgiGlobals.getInstance().running) {
            log.error("Agent is not running");
            return ConcurrentUtils.constantFuture(Result.<Void>error(8, "Agent is not running"));
        }

            
        return AgentOsgiGlobals.getInstance().executor.submit(new Callable<Result<Void>>() {
            @Override
            public Result<Void> call() {
                // The mode is checked when the task runs, so a configuration update in between
                // decides the outcome. agentSettings is read without a null check.
                if (!AgentOsgiGlobals.getInstance().agentSettings.isOnDemandReportingEnabled()) {
                    return Result.<Void>error(9, "On-demand reporting to cloud is disabled");
                }

                // Zero or negative intervals are refused before any state is changed.
                if (reportingInterval <= 0) {
                    log.error("Reporting interval must be greater than zero");
                    return Result.<Void>error(10, "Reporting interval must be greater than zero");
                }

                long currTime = System.currentTimeMillis();
                // The long literal keeps the multiplication in long arithmetic; int arithmetic
                // would overflow for intervals above 2147483 seconds. Example: interval 60 at time
                // T gives T + 60000 ms.
                long reachabilityExpirationTime = currTime + reportingInterval * 1000L; // convert from seconds to millis

                log.debug("Updating device reachability expiration time: {}", reachabilityExpirationTime);

                // The expiration time is stored before the report is requested, so it is already
                // set when performReportToCloud runs; it stays set even if the report then fails.
                AgentOsgiGlobals.getInstance().agentSettings.setReachabilityExpirationTime(reachabilityExpirationTime);

                try {
                    // An AgentException becomes error 7 with the exception's message.
                    AgentOsgiGlobals.getInstance().agent.performReportToCloud();
                    log.debug("OSGi Service: reportToCloud returns: OK");
                    return Result.<Void>ok(null);
                } catch (AgentException ex) {
                    log.error("OSGi Service: reportToCloud returns error: '{}'", ex.getMessage());
                    return Result.<Void>error(7, ex.getMessage());
                }
            }
        });
    }

    /**
     * notifies all receivers about a registered device
     */
    public void notifDeviceRegistered(final Device dev) {
        // Notifications are dropped, not queued, when the agent is not running.
        if (!AgentOsgiGlobals.getInstance().running) {
            log.error("Cannot send notifDeviceRegistered: Agent is not running");
            return;
        }


        // Delivery runs on the executor, so the caller does not wait for receivers; the returned
        // Future is discarded, so an exception thrown by a receiver is not logged here and stops
        // delivery to the rest of the list for that event.
        AgentOsgiGlobals.getInstance().executor.submit(new Runnable() {
                @Override
                public void run() {
                    log.info("OSGi Notif: device registered: {}", dev);
                    // Holding the monitor while calling receivers means a slow receiver blocks
                    // set/unset of receivers and other notifications until it returns.
                    synchronized(notificationReceivers) {
                        for (NotificationReceiver receiver: notificationReceivers) {
                            receiver.deviceRegistered(dev);
                        }
                        
                    }
                }
        });
    }
    
    /**
     * notifies all receivers about an unregistered device
     */
    public void notifDeviceUnregistered(final Device dev) {
        if (!AgentOsgiGlobals.getInstance().running) {
            log.error("Cannot send notifDeviceUnregistered: Agent is not running");
            return;
        }


        AgentOsgiGlobals.getInstance().executor.submit(new Runnable() {
                @Override
                public void run() {
                    log.info("OSGi Notif: device unregistered: {}", dev);
                    synchronized(notificationReceivers) {
                        for (NotificationReceiver receiver: notificationReceivers) {
                            // Receivers get only the device id, not the Device object.
                            receiver.deviceUnregistered(dev.deviceId);
                        }
                    }
                }
        });
    }

    /**
     * notifies all receivers about updated device parameters
     */
    public void notifDevParametersUpdated(final Device dev, final Collection<Parameter> changedParams) {
        if (!AgentOsgiGlobals.getInstance().running) {
            log.error("Cannot send notifDevParametersUpdated: Agent is not running");
            return;
        }


        AgentOsgiGlobals.getInstance().executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Receivers get the device id and only the parameters that changed, as passed
                    // by the caller.
                    log.info("OSGi Notif: device {} parameters updated: {}", dev.deviceId, changedParams);
                    synchronized(notificationReceivers) {
                        for (NotificationReceiver receiver: notificationReceivers) {
                            receiver.parametersUpdated(dev.deviceId, changedParams);
                        }
                        
                    }
                }
        });
    }


    /**
     * Called last in deactivate, after the comm thread, amp and package manager are stopped.
     * terminate asks the SDK to stop and join waits for its thread to finish.
     */
    private void stopAgentSdk() {
        if (AgentOsgiGlobals.getInstance().agent != null) {
            log.debug("Stopping Agent SDK...");
            AgentOsgiGlobals.getInstance().agent.terminate();
            try {
                // If the wait is interrupted, teardown continues without restoring the interrupt
                // flag.
                AgentOsgiGlobals.getInstance().agent.join();
            } catch (InterruptedException ex) {
            }
        }

        // Both references are cleared even when agent was already null, so updateConfiguration
        // skips its SDK settings afterwards.
        AgentOsgiGlobals.getInstance().agent = null;
        AgentOsgiGlobals.getInstance().agentSettings = null;
    }
    
  

    /**
     * helper inner class to track bundle lifecycle
     */
    private static final class MyBundleTracker extends BundleTracker {
        
        /**
         * The customizer is always null from activate, which makes the overrides below the ones
         * the tracker calls.
         */
        public MyBundleTracker(BundleContext context, int stateMask, BundleTrackerCustomizer customizer) {
                super(context, stateMask, customizer);
        }

        /**
         * Called when a bundle enters one of the tracked non-ACTIVE states or is already in one
         * when the tracker opens; event is null in the opening case.
         */
        @Override
        public Object addingBundle(Bundle bundle, BundleEvent event) {
                print(bundle, event);
                // Returning the bundle as the tracked object keeps it tracked; a null return would
                // stop tracking it and suppress the modified and removed callbacks for that
                // bundle.
                return bundle;
        }

        @Override
        public void removedBundle(Bundle bundle, BundleEvent event, Object object) {
                // Also fires when a bundle becomes ACTIVE, because that state is outside the mask,
                // and for every bundle still tracked when close is called.
                print(bundle, event);

        }

        @Override
        public void modifiedBundle(Bundle bundle, BundleEvent event, Object object) {
                print(bundle, event);
        }

        /**
         * Only logs at debug level; the tracker takes no other action on bundle changes.
         */
        private void print(Bundle bundle, BundleEvent event) {
            String symbolicName = bundle.getSymbolicName();
            // State and event type are turned into readable strings by OsgiUtils; event can be
            // null when a bundle is picked up at open or dropped at close.
            String state = OsgiUtils.bundleStateAsString(bundle);
            String type = OsgiUtils.bundleEventTypeAsString(event);
            log.debug("[BT] {}, state={}, eventType={}", symbolicName, state, type);
        }
    }
}
