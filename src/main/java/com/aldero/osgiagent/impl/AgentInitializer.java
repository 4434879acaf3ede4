/*
 * Brings up the agent in two stages that share one global singleton. init validates the base64
 * bootstrap info, copies configuration into the globals, creates the manager singletons, replaces
 * the executor and scheduler pools and schedules periodic tasks. It then starts the AMP engine and
 * comm thread and builds the SDK Agent. tryToStartAgentSdk later starts that Agent once the
 * matching HTTP client exists. Only tryToStartAgentSdk sets the running flag, and both methods
 * return early when it is true, so any init call after a successful start returns false.
 */
package com.aldero.osgiagent.impl;

import com.aldero.agent.Agent;
import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.AgentMode;
import com.aldero.agentcomm.AgentSettings;
import com.aldero.agentcomm.model.Alarm;
import com.aldero.agentcomm.model.AlarmState;
import com.aldero.capfiles.CapFileAlarmDefinition;
import com.aldero.osgiagent.impl.upgrade.OtaFwUpgradeManager;
import com.aldero.osgiagent.impl.upgrade.PackageManager;
import com.aldero.protocol.amp.AmpApi;
import com.aldero.utils.system.CannotGetSystemMemUsageException;
import com.aldero.utils.system.SystemStatistics;

import java.io.File;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;
import org.json.me.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public class AgentInitializer {
	private static final Logger log = LoggerFactory.getLogger(AgentInitializer.class);
	
	private AgentInitializer() {}
	
	/**
	 * Returns true only when every step succeeded and the Agent was stored in the globals; no path
	 * here changes running. Being static synchronized, two concurrent init calls cannot both pass
	 * the running check and build two sets of pools. A failure at the AMP or Agent step returns
	 * after the periodic tasks were already submitted; a later init shuts those pools down before
	 * replacing them.
	 */
	public static synchronized boolean init(Map<String, ?> props, DevicesService deviceService) {
		log.debug("Starting Agent initialization...");
		
		// If Agent is already running, we have nothing to do.
		if (AgentOsgiGlobals.getInstance().running) {
			log.debug("Agent is already running!!!");
			return false;
		}
		
		// ------------------------------ Initialize Agent ------------------------------
	    
	    // Agent configuration properties
		String stringBootInfoB64 = AgentOsgiProperties.getStringValue(props, AgentOsgiProperties.Prop.AGENT_BOOTSTRAP_INFO, null);
		
		// A missing property and an empty string are both rejected here, so BootstrapInfo.create
		// is only reached with non-empty text.
		if (stringBootInfoB64 == null || stringBootInfoB64.isEmpty()) {
			log.debug("Cannot init Agent: empty or no 'bootstrap info'");
			return false;
		}
		
		BootstrapInfo bootInfo = null;
		try {
			bootInfo = BootstrapInfo.create(stringBootInfoB64);
		} catch (JSONException e) {
			log.error("Cannot init Agent: invalid 'bootstrap info': {}", e.toString());
			return false;
		}
		
		// Only these five device model ids are accepted. Any other value stops init before any
		// global is written, and the log shows the id as eight hex digits, so 0x80173 would appear
		// as 0x00080173.
		if ((bootInfo.getDeviceModelId() != 0x80173) &&
			(bootInfo.getDeviceModelId() != 0x80174) &&
			(bootInfo.getDeviceModelId() != 0x80175) &&
			(bootInfo.getDeviceModelId() != 0x80176) &&
			(bootInfo.getDeviceModelId() != 0x80177)) {
			log.error(String.format("Cannot init Agent: unsupported device model in bootstrap info: 0x%08x", bootInfo.getDeviceModelId()));
			return false;
		}
		
		log.info("Initializing Agent: {}", bootInfo);
		
		// Initialize Agent settings
		AgentOsgiGlobals.getInstance().bootstrapInfo = bootInfo;
		// From here on the globals are modified, so a later failure leaves the new bootstrap info,
		// device id and settings in place.
		AgentOsgiGlobals.getInstance().initDeviceId(bootInfo.getDid(), bootInfo.getDeviceModelId());
		
		AgentOsgiGlobals.getInstance().useGeHttpClientWithoutTokens = AgentOsgiProperties.getBoolValue(props, AgentOsgiProperties.Prop.USE_GE_HTTP_CLIENT_WITHOUT_TOKENS, false);
		AgentOsgiGlobals.getInstance().useTwoStepDownload = AgentOsgiProperties.getBoolValue(props, AgentOsgiProperties.Prop.USE_TWO_STEP_DOWNLOAD, false);
		AgentOsgiGlobals.getInstance().otaFwUpgrBlockingPeriod = AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.OTA_DEVICE_UPGRADE_BLOCKING_PERIOD, 10);
		AgentOsgiGlobals.getInstance().sendStatisticsToAirSync = AgentOsgiProperties.getBoolValue(props, AgentOsgiProperties.Prop.SEND_STATISTICS_TO_AIRSYNC, true);
		AgentOsgiGlobals.getInstance().packageExpirationTimeout = AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.PACKAGE_EXPIRATION_TIMEOUT, 300);
		AgentOsgiGlobals.getInstance().packageDownloadRetryBackoff = AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.PACKAGE_DOWNLOAD_RETRY_BACKOFF, 30);
		AgentOsgiGlobals.getInstance().httpConnectionTimeout = AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.HTTP_CONNECTION_TIMEOUT, 5);
		
		// Each threshold is a percentage passed through forceIntRange with bounds 0 and 100. The
		// load task below compares usage with a strict greater-than, so usage exactly equal to the
		// threshold counts as below it.
		AgentOsgiGlobals.getInstance().alarmCpuUsageThreshold    = AgentMiscUtils.forceIntRange(AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.ALARM_CPU_USAGE_THRESHOLD, 90), 0, 100);
		AgentOsgiGlobals.getInstance().alarmMemoryUsageThreshold = AgentMiscUtils.forceIntRange(AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.ALARM_MEMORY_USAGE_THRESHOLD, 90), 0, 100);
		AgentOsgiGlobals.getInstance().alarmDiskUsageThreshold   = AgentMiscUtils.forceIntRange(AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.ALARM_DISK_USAGE_THRESHOLD, 90), 0, 100);
		
		// Initialize singletons
		if (AgentOsgiGlobals.getInstance().devManager == null)
			AgentOsgiGlobals.getInstance().devManager = DeviceManager.createNew();
		// Managers are created only when absent, so a repeated init after a failed one keeps the
		// existing instances and their state. For the same reason the OTA limit property is read
		// only when that manager is first created.
		if (AgentOsgiGlobals.getInstance().pkgManager == null)
			AgentOsgiGlobals.getInstance().pkgManager = PackageManager.createNew();
		if (AgentOsgiGlobals.getInstance().otaUpgrManager == null)
			AgentOsgiGlobals.getInstance().otaUpgrManager = OtaFwUpgradeManager.createNew(AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.OTA_MAX_NUMBER_OF_RUNNING_FW_UPGRADES, 5));
		
		// Pools of an earlier init that did not start the Agent are stopped before they are replaced.
		if (AgentOsgiGlobals.getInstance().executor != null)
			AgentOsgiGlobals.getInstance().executor.shutdownNow();
		if (AgentOsgiGlobals.getInstance().scheduler != null)
			AgentOsgiGlobals.getInstance().scheduler.shutdownNow();
		// newScheduledThreadPool(1) has one core thread, so the periodic tasks below run one at a
		// time and a slow task delays the others. A scheduleAtFixedRate task that throws is not
		// run again, which is why the load task catches Exception in each section.
		AgentOsgiGlobals.getInstance().executor = Executors.newSingleThreadExecutor();
		AgentOsgiGlobals.getInstance().scheduler = Executors.newScheduledThreadPool(1);
		
		// Schedule a task to be executed every 30 seconds with a delay of 0 seconds.
		AgentOsgiGlobals.getInstance().scheduler.scheduleAtFixedRate(AgentOsgiGlobals.getInstance().predixGwAs, 0, 30, TimeUnit.SECONDS);
		
		// Debug threads every 5 minutes.
		AgentOsgiGlobals.getInstance().scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// The check avoids collecting every thread's stack trace when debug logging is
				// off.
				if(log.isDebugEnabled()) {
					Set<Thread> threadsSet = Thread.getAllStackTraces().keySet();
					log.debug("THREADS INFO [{}]:", threadsSet.size());
					for (Thread th : threadsSet) {
						log.debug("## {} : alive={} isInterrupted={} isDaemon={} state={}", th, th.isAlive(), th.isInterrupted(), th.isDaemon(), th.getState());
					}
				}
			}
		}, 1, 5, TimeUnit.MINUTES);
		
		// Periodically check for updates in FW upgrade processes.
		AgentOsgiGlobals.getInstance().scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// First runs 5 seconds after init, then every 30 seconds.
				AgentOsgiGlobals.getInstance().otaUpgrManager.updateFirmwareUpgradesProcesses();
			}
		}, 5, 30, TimeUnit.SECONDS);
		
		// Check for the watchdog firmware result file.
		AgentOsgiGlobals.getInstance().scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// First runs 5 seconds after init, then every 10 seconds.
				AgentOsgiGlobals.getInstance().pkgManager.checkForWatchdogFirmwareResultFile();
			}
		}, 5, 10, TimeUnit.SECONDS);
		
		
		// Samples memory, root disk and CPU every 5 seconds, starting 5 seconds after init. Each
		// section has its own try block, so a failure in one still lets the others run. The alarm
		// flags in the globals give hysteresis: SET is sent only when usage rises above the
		// threshold while the flag is false, and CLEAR only when usage is at or below it while the
		// flag is true.
		AgentOsgiGlobals.getInstance().scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// ------------------------------ Get system load values ------------------------------
				
				// We simply get system load values and then process them:
				
				// MEMORY //////////////////////////////////////////////////////
				try {
					double memUsage = SystemStatistics.getSystemMemUsage();
					log.debug("System memory: usage={}% threshold={}% alarmSet={}", memUsage, AgentOsgiGlobals.getInstance().alarmMemoryUsageThreshold, AgentOsgiGlobals.getInstance().isMemoryAlarmSet);
					
					// The latest value is stored even when no alarm is sent, so the globals hold
					// every sample, not only the crossings.
					AgentOsgiGlobals.getInstance().memoryUsage = memUsage;
					
					if (memUsage > AgentOsgiGlobals.getInstance().alarmMemoryUsageThreshold) {
						if (!AgentOsgiGlobals.getInstance().isMemoryAlarmSet) {
							Alarm alarm = new Alarm(
									CapFileAlarmDefinition.GE_PREDIX_WIFI_ROUTER_MEMORY_USAGE.getId(),
									AlarmState.SET,
									String.format("System memory usage is over %s%%", AgentOsgiGlobals.getInstance().alarmMemoryUsageThreshold));
							List<Alarm> alarmsToSend = Arrays.asList(alarm);
							
							AgentOsgiGlobals.getInstance().agent.sendAlarms(alarmsToSend);
							// The flag changes only after sendAlarms returns. If it throws
							// AgentException the flag stays as it was, and the same alarm is tried
							// again on the next 5 second tick.
							AgentOsgiGlobals.getInstance().isMemoryAlarmSet = true;
						}
					} else {
						if (AgentOsgiGlobals.getInstance().isMemoryAlarmSet) {
							Alarm alarm = new Alarm(
									CapFileAlarmDefinition.GE_PREDIX_WIFI_ROUTER_MEMORY_USAGE.getId(),
									AlarmState.CLEAR,
									String.format("System memory usage is below %s%%", AgentOsgiGlobals.getInstance().alarmMemoryUsageThreshold));
							List<Alarm> alarmsToSend = Arrays.asList(alarm);
							
							AgentOsgiGlobals.getInstance().agent.sendAlarms(alarmsToSend);
							AgentOsgiGlobals.getInstance().isMemoryAlarmSet = false;
						}
					}
				} catch (CannotGetSystemMemUsageException e) {
					// Failures to read memory usage are logged only on Linux.
					if (SystemUtils.IS_OS_LINUX)
						log.debug("Cannot get memory usage: {}", e.toString());
				} catch (AgentException e) {
					log.debug("Cannot send memory usage alarm: {}", e.toString());
				} catch (Exception e) {
					log.debug("Unexpected exception in memory usage:", e);
				}
				
				// DISK /////////////////////////////////////////////////////////
				try {
					// Just check the root system disk.
					File targetFile = new File("/");
					long total = targetFile.getTotalSpace();
					long free = targetFile.getFreeSpace();
					// Usage is the used share of the root partition. For example, total 200 and
					// free 50 give (200 - 50) / 200 * 100 = 75.0 percent.
					double diskUsage = (double)(total - free) / total * 100f;
					log.debug("Root disk: usage={}% threshold={}% alarmSet={}",
							diskUsage, AgentOsgiGlobals.getInstance().alarmDiskUsageThreshold, AgentOsgiGlobals.getInstance().isDiskAlarmSet);
					
					AgentOsgiGlobals.getInstance().diskUsage = diskUsage;
					
					if (diskUsage > AgentOsgiGlobals.getInstance().alarmDiskUsageThreshold) {
						if (!AgentOsgiGlobals.getInstance().isDiskAlarmSet) {
							Alarm alarm = new Alarm(
									CapFileAlarmDefinition.GE_PREDIX_WIFI_ROUTER_DISK_USAGE.getId(),
									AlarmState.SET,
									String.format("Disk usage (root system) is over %s%%", AgentOsgiGlobals.getInstance().alarmDiskUsageThreshold));
							List<Alarm> alarmsToSend = Arrays.asList(alarm);
							
							AgentOsgiGlobals.getInstance().agent.sendAlarms(alarmsToSend);
							AgentOsgiGlobals.getInstance().isDiskAlarmSet = true;
						}
					} else {
						if (AgentOsgiGlobals.getInstance().isDiskAlarmSet) {
							Alarm alarm = new Alarm(
									CapFileAlarmDefinition.GE_PREDIX_WIFI_ROUTER_DISK_USAGE.getId(),
									AlarmState.CLEAR,
									String.format("Disk usage (root system) is below %s%%", AgentOsgiGlobals.getInstance().alarmDiskUsageThreshold));
							List<Alarm> alarmsToSend = Arrays.asList(alarm);
							
							AgentOsgiGlobals.getInstance().agent.sendAlarms(alarmsToSend);
							AgentOsgiGlobals.getInstance().isDiskAlarmSet = false;
						}
					}
				} catch (AgentException e) {
					log.debug("Cannot send disk usage alarm: {}", e.toString());
				} catch (Exception e) {
					log.debug("Unexpected exception in disk usage:", e);
				}
				
				// CPU /////////////////////////////////////////////////////////
				try {
					CpuStats cpuStats = CpuStats.getNewStats();
					log.debug("Got new CPU stats: {}", cpuStats);
					
					// The previous sample is rotated out before the new one is stored. The first
					// tick therefore only records a baseline, and usage is computed from the
					// second tick on, about 10 seconds after init.
					AgentOsgiGlobals.getInstance().cpuPrev = AgentOsgiGlobals.getInstance().cpuCurr;
					AgentOsgiGlobals.getInstance().cpuCurr = cpuStats; 
					
					if (AgentOsgiGlobals.getInstance().cpuPrev != null) {
						CpuStats cpuPrev = AgentOsgiGlobals.getInstance().cpuPrev;
						CpuStats cpuCurr = AgentOsgiGlobals.getInstance().cpuCurr;
						
						long statUser   = cpuCurr.getUser() - cpuPrev.getUser();
						long statSystem = cpuCurr.getSystem() - cpuPrev.getSystem();
						long statIdle   = cpuCurr.getIdle() - cpuPrev.getIdle();
						
						// Usage is the busy share of the time counted between two samples. For
						// example, user +30, system +10 and idle +60 give (30 + 10) * 100 / 100 =
						// 40.0 percent.
						double cpuUsage = (statUser + statSystem) * 100.0 / (statUser + statSystem + statIdle);
						AgentOsgiGlobals.getInstance().cpuUsage = cpuUsage;
						log.debug("CPU: usage={}% threshold={}% alarmSet={}",
								cpuUsage, AgentOsgiGlobals.getInstance().alarmCpuUsageThreshold, AgentOsgiGlobals.getInstance().isCpuAlarmSet);
						
						if (cpuUsage > AgentOsgiGlobals.getInstance().alarmCpuUsageThreshold) {
							if (!AgentOsgiGlobals.getInstance().isCpuAlarmSet) {
								Alarm alarm = new Alarm(
										CapFileAlarmDefinition.GE_PREDIX_WIFI_ROUTER_CPU_USAGE.getId(),
										AlarmState.SET,
										String.format("CPU usage is over %s%%", AgentOsgiGlobals.getInstance().alarmCpuUsageThreshold));
								List<Alarm> alarmsToSend = Arrays.asList(alarm);
								
								AgentOsgiGlobals.getInstance().agent.sendAlarms(alarmsToSend);
								AgentOsgiGlobals.getInstance().isCpuAlarmSet = true;
							}
						} else {
							if (AgentOsgiGlobals.getInstance().isCpuAlarmSet) {
								Alarm alarm = new Alarm(
										CapFileAlarmDefinition.GE_PREDIX_WIFI_ROUTER_CPU_USAGE.getId(),
										AlarmState.CLEAR,
										String.format("CPU usage is below %s%%", AgentOsgiGlobals.getInstance().alarmCpuUsageThreshold));
								List<Alarm> alarmsToSend = Arrays.asList(alarm);
								
								AgentOsgiGlobals.getInstance().agent.sendAlarms(alarmsToSend);
								AgentOsgiGlobals.getInstance().isCpuAlarmSet = false;
							}
						}
					}
				} catch (CpuStats.CannotGetCpuStatsException e) {
					if (SystemUtils.IS_OS_LINUX)
						log.debug("Cannot get CPU usage: {}", e.toString());
				} catch (AgentException e) {
					log.debug("Cannot send CPU usage alarm: {}", e.toString());
				} catch (Exception e) {
					log.debug("Unexpected exception in CPU usage:", e);
				}
			}
		}, 5, 5, TimeUnit.SECONDS);
		
		// Initialize and start AMP APIs
		try {
			// The engine is created and started before the comm thread. A SocketException from the
			// constructor ends init with false.
			AgentOsgiGlobals.getInstance().amp = new AmpApi(50, props);
		} catch (SocketException e) {
			log.error("Cannot init AMP engine: " + e.toString());
			return false;
		}
		AgentOsgiGlobals.getInstance().amp.start();
		
		// Initialize and start AMP Comm thread
		AgentOsgiGlobals.getInstance().commThread = new CommThread(deviceService);
		// The print intervals fall back to 1 and 5 when the properties are absent, and both are
		// set before the thread is started.
		AgentOsgiGlobals.getInstance().commThread.setPrintDevsSimpleInfoIntl(AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.PRINT_DEVICES_SIMPLE_INFO_INTERVAL, 1));
		AgentOsgiGlobals.getInstance().commThread.setPrintDevsDetailedInfoIntl(AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.PRINT_DEVICES_DETAILED_INFO_INTERVAL, 5));
		AgentOsgiGlobals.getInstance().commThread.start();
    	
    	// Agent service properties
    	int syncMsgIntl = AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.AGENT_SDK_SYNC_MSG_INTERVAL, 30);
		int syncMsgIntlMargin = AgentOsgiProperties.getIntValue(props, AgentOsgiProperties.Prop.AGENT_SDK_SYNC_MSG_INTERVAL_MARGIN, 1);
		// Any value other than ON_DEMAND, compared without regard to case, leaves the settings'
		// default reporting; the fallback value is PERIODIC.
		String reportingMode = AgentOsgiProperties.getStringValue(props, AgentOsgiProperties.Prop.CLOUD_REPORTING_MODE, "PERIODIC");
		
		// Get UAA from properties
		String uaaUrl = AgentOsgiProperties.getStringValue(props, AgentOsgiProperties.Prop.AGENT_SDK_UAA_URL, null);
		// The token credentials fall back to null when not configured, and they are passed to the
		// settings unchanged before validate() runs.
		String uaaUser = AgentOsgiProperties.getStringValue(props, AgentOsgiProperties.Prop.AGENT_SDK_UAA_USER, null);
		String uaaPass = AgentOsgiProperties.getStringValue(props, AgentOsgiProperties.Prop.AGENT_SDK_UAA_PASS, null);
		
		// Create the Agent, with custom Device Data Link.
		AgentSettings aSettings = new AgentSettings();
		
		aSettings.setServerHost(bootInfo.getHost());
		aSettings.setServerPort(bootInfo.getPort());
		aSettings.setUseSecureConn(bootInfo.isUseSsl());
		aSettings.setActivationCode(bootInfo.getActivationCode());
		aSettings.setSyncMsgInterval(syncMsgIntl);
		aSettings.setSyncMsgIntervalMargin(syncMsgIntlMargin);
		
		aSettings.setUaaUrl(uaaUrl);
		aSettings.setUaaUser(uaaUser);
		aSettings.setUaaPass(uaaPass);
		
		if (reportingMode.equalsIgnoreCase("ON_DEMAND"))
		{
			aSettings.enableOnDemandReporting();
		}
		
		Agent agent = null;
		try {
			// validate() runs before the Agent is built, so invalid settings end up in the same
			// AgentException path as a failing constructor.
			aSettings.validate();
			
			agent = new Agent(
					AgentMode.CONCENTRATOR,
					AgentOsgiGlobals.getInstance().predixGwAs.asGetDevInfo(),
					aSettings,
					new AgentOsgiConcentratorDDL());
		} catch (AgentException e) {
			log.error("Cannot instantiate Agent SDK: {}", e.getMessage());
			// The engine and comm thread started above are stopped, so a later init can bind again.
			AgentOsgiGlobals.getInstance().commThread.stop();
			AgentOsgiGlobals.getInstance().amp.stop();
			return false;
		}
		
		// Settings and Agent are published only after both steps succeeded, so a non-null agent in
		// the globals means init completed. tryToStartAgentSdk relies on that when it checks the
		// agent for null.
		AgentOsgiGlobals.getInstance().agentSettings = aSettings;
		AgentOsgiGlobals.getInstance().agent = agent;
		
		log.info("Agent initialized");
		agent.printInfo();
		
		return true;
	}
	
	/**
	 * Starts the Agent built by init, but only when three conditions hold. The Agent must not be
	 * running, it must exist, and the HTTP client chosen by the without-tokens flag must be set:
	 * the no-token client when the flag is true, the token client otherwise. Each case that is not
	 * ready returns quietly, so this can be called repeatedly until all three hold.
	 */
	public static void tryToStartAgentSdk() {
		log.debug("Trying to start Agent thread...");
		
		// If Agent is already running, we have nothing to do.
		if (AgentOsgiGlobals.getInstance().running) {
			log.debug("Agent is already running!!!");
			return;
		}
		
		// Validate the Agent instance
		if (AgentOsgiGlobals.getInstance().agent == null) {
			log.debug("Agent not initialized - wait for initialization");
			return;
		}
		
		// Validate the HTTP Client instance
		if ((AgentOsgiGlobals.getInstance().useGeHttpClientWithoutTokens &&
				AgentOsgiGlobals.getInstance().httpClientNoUaa == null) ||
				(!AgentOsgiGlobals.getInstance().useGeHttpClientWithoutTokens &&
				AgentOsgiGlobals.getInstance().httpClientUaa == null)){
			log.debug("HTTP Client ({} tokens) not initialized - wait for initialization", AgentOsgiGlobals.getInstance().useGeHttpClientWithoutTokens ? "without" : "with");
			return;
		}
		
		// ------------------------------ Start Agent communication thread ------------------------------
		AgentOsgiGlobals.getInstance().agent.start();
		
		log.info("Agent thread successfully started");
		// running is set only after agent.start() returns, so if start throws, the flag stays
		// false and a later call tries again.
		AgentOsgiGlobals.getInstance().running = true;
	}
}
