/*
 * Holds process-wide state in a single eagerly created instance: filesystem paths, executors, the
 * agent and its settings, the gateway device, managers, external OSGi services, HTTP clients, and
 * resource-usage readings with their alarm flags and thresholds. Fields are public and mutable and
 * are read and written directly by other classes, for example through getInstance().devManager.
 * initDeviceId has to run before code that uses predixGwAs, since that field starts out null.
 */
package com.aldero.osgiagent.impl;

import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.aldero.agent.Agent;
import com.aldero.agentcomm.AgentSettings;
import com.aldero.capfiles.CapFile;
import com.aldero.osgiagent.impl.devices.PredixGwAsDev;
import com.aldero.osgiagent.impl.upgrade.OtaFwUpgradeManager;
import com.aldero.osgiagent.impl.upgrade.PackageManager;
import com.aldero.protocol.amp.AmpApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentOsgiGlobals
{
	private static final Logger log = LoggerFactory.getLogger(AgentOsgiGlobals.class.getName());

	// Predix dir stuff
	public static final String PREDIX_HOME_DIR = (System.getProperty("predix.data.dir") != null) ? System.getProperty("predix.data.dir") : System.getProperty("predix.home.dir");
	public static final String PREDIX_ETC_DIR = PREDIX_HOME_DIR + "/etc";
	public static final String PREDIX_OSGI_BUNDLES_DIR = PREDIX_HOME_DIR + "/osgi/bundles";
	public static final String GE_INSTALLATIONS_DIR = PREDIX_HOME_DIR + "/installations";
	public static final String AIRSYNC_MAIN_DIR = PREDIX_HOME_DIR + "/appdata/airsync";
	/**
	 * The download and firmware directories end with a slash so file names can be appended
	 * directly.
	 */
	public static final String FW_PACKAGE_DOWNLOAD_DIR = AIRSYNC_MAIN_DIR + "/dl_pkgs/";
	public static final String OTA_FIRMWARES_STORAGE_DIR = AIRSYNC_MAIN_DIR + "/ota_fws/";
	public static final String PACKAGE_MANAGER_SER_FILE = AIRSYNC_MAIN_DIR + "/pkg_mgr.ser";


	private static AgentOsgiGlobals instance = new AgentOsgiGlobals();
	
	public boolean running;
	public BootstrapInfo bootstrapInfo;
	public ExecutorService executor;
	public ScheduledExecutorService scheduler;

	public Agent agent = null;
	public AgentSettings agentSettings;
	
	public boolean sendStatisticsToAirSync;
	public int packageExpirationTimeout;
	public int packageDownloadRetryBackoff;
	
	public PredixGwAsDev predixGwAs;

	public AmpApi amp;
	private byte sessionId;
	
	public CommThread commThread;
	public DeviceManager devManager;
	public PackageManager pkgManager;
	public OtaFwUpgradeManager otaUpgrManager;
	public boolean useTwoStepDownload;
	public int otaFwUpgrBlockingPeriod;		// minimum time between two FW upgrades to OSGi-managed devices

	public CpuStats cpuPrev, cpuCurr; 		// CPU usage statistics at the past and at the current moment
	public double cpuUsage;
	public boolean isCpuAlarmSet;
	public double diskUsage; 
	public boolean isDiskAlarmSet;
	public double memoryUsage; 
	public boolean isMemoryAlarmSet;
	
	public int alarmCpuUsageThreshold;
	public int alarmMemoryUsageThreshold;
	public int alarmDiskUsageThreshold;

	public ICommandDispatcher commandDispatcher;
	public IPredixCloudHttpClientFactory predixCloudHttpClientFactory;

	// http factory impl
	public IHttpClientFactory httpClientFactory;
	public boolean useGeHttpClientWithoutTokens;
    public IHttpClient httpClientUaa = null;
    public IHttpClient httpClientNoUaa = null;
    public int httpConnectionTimeout;
	
	
	private AgentOsgiGlobals()
	{
	}
	
	static public AgentOsgiGlobals getInstance()
	{
		return instance;
	}
	
	public void initDeviceId(String did, int devModelId)
	{
		log.debug("Initializing globals: did={}, devModelId={}", did, devModelId);

		// A devModelId of 0 selects the one-argument constructor. Any other value also passes the
		// router capability file's interface version.
		if (devModelId != 0)
			this.predixGwAs = new PredixGwAsDev(did, devModelId, CapFile.GE_PREDIX_WIFI_ROUTER.getInterfaceVersion());
		else
			this.predixGwAs = new PredixGwAsDev(did);
	}

	/**
	 * Pre-increments a byte that wraps on overflow, and the mask keeps each result in 0..127.
	 * Starting from 0, calls return 1, 2, … 127. The next call moves the byte from 127 to -128,
	 * which masks to 0, and the sequence repeats.
	 */
	public byte getNextAmpSessionId()
	{
		return ((byte)((++sessionId) & 0x7F));
	}




}
