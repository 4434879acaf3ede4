/*
 * Presents the agent's own gateway to the AirSync server as a device, reporting its parameters,
 * statistics, running agent version and upgrade status, and accepting a sync interval and firmware
 * arm toggles. run() samples the network interfaces and OSGi bundles into two list fields that
 * asGetParameters reads later; until the first run they are reported as empty lists. JVM,
 * operating system, distribution, agent and OSGi container values are gathered once when the
 * object is built and appended to every parameter report. Child devices, OTA firmwares and the
 * package manager are read from the shared AgentOsgiGlobals instance on each call.
 */
package com.aldero.osgiagent.impl.devices;

import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.model.ConfigParam;
import com.aldero.agentcomm.model.FirmwareInfo;
import com.aldero.agentcomm.model.FirmwareType;
import com.aldero.agentcomm.model.ListParam;
import com.aldero.agentcomm.model.StatParam;
import com.aldero.agentcomm.model.UpgradeStatus;
import com.aldero.agentcomm.model.UpgradeStatusInfo;
import com.aldero.capfiles.CapFile;
import com.aldero.capfiles.CapFileParameterDefinition;
import com.aldero.capfiles.CapFileParameterNotFoundException;
import com.aldero.osgiagent.impl.AbstractAirSyncDevice;
import com.aldero.osgiagent.impl.AgentOsgiGlobals;
import com.aldero.osgiagent.impl.AgentOsgiProperties;
import com.aldero.osgiagent.impl.AmpStatistics;
import com.aldero.osgiagent.impl.DevicesService;
import com.aldero.osgiagent.impl.OsgiUtils;
import com.aldero.osgiagent.impl.SystemStatistics;
import com.aldero.osgiagent.impl.upgrade.OtaFirmwareInfo;
import com.aldero.osgiagent.impl.upgrade.PackageManager;
import com.aldero.utils.ProxMiscUtils;
import com.aldero.utils.system.CannotGetOsReleaseException;
import com.aldero.utils.system.CannotGetSystemHostnameException;
import com.aldero.utils.system.SystemInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device that is synchronized with the AirSync server
 * as a GE Predix WiFi Router.
 */
public class PredixGwAsDev extends AbstractAirSyncDevice implements Runnable {

  private static Logger log = LoggerFactory.getLogger(PredixGwAsDev.class.getName());

  /**
   * Built by a field initializer, so it runs once per instance before the constructor body; it
   * needs the OSGi system bundle to be reachable at construction time.
   */
  private final List<ConfigParam> staticConfig = createStaticConfiguration();
  
  /**
   * Written only by run() and read by asGetParameters; stays null until the first interface scan
   * completes, and keeps its previous value when a later scan fails.
   */
  private ListParam nwkIfacesList;
  /**
   * Replaced on every run(); null before the first one.
   */
  private ListParam osgiBundlesList;
  /**
   * Kept across calls so that asGetStatistics can update it and read rates from one call to the
   * next.
   */
  private final AmpStatistics ampStats = AmpStatistics.init();
  
  public PredixGwAsDev(String did) {
    // Takes the device model id and interface version from the GE_PREDIX_WIFI_ROUTER capability
    // file.
    this(did, CapFile.GE_PREDIX_WIFI_ROUTER.getDeviceModelId(), 
        CapFile.GE_PREDIX_WIFI_ROUTER.getInterfaceVersion());
  }
  
  public PredixGwAsDev(String did, int devModelId, int devModelVer) {
    super(did, did, devModelId, devModelVer);
    
  }
  
  /**
   * Always ACTIVE.
   */
  @Override
  public boolean isActive() {
    return true;
  }

  /**
   * Collects the current gateway parameters as a list that 
   * can be passed to the AirSync server.
   */
  @Override
  public List<ConfigParam> asGetParameters() 
      throws AgentDDLNotImplementedException, AgentDDLExecutionException {
    
    // Entries are added in this order: hostname (when available), sync interval, interfaces,
    // bundles, child devices, firmwares, then the cached static values.
    List<ConfigParam> config = new LinkedList<ConfigParam>();
    
    // hostname
    try {
      // If the hostname lookup throws, the parameter is left out entirely rather than sent with an
      // empty value.
      config.add(new ConfigParam(CapFileParameterDefinition
          .GE_PREDIX_WIFI_ROUTER_HOSTNAME.getGeIdStr(), SystemInfo.getHostname()));
    } catch (CannotGetSystemHostnameException e) {
      // do not send info about hostname
    }
    
    // Agent sync status interval
    config.add(new ConfigParam(CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_AGENT_SYNC_STATUS_INTERVAL
        .getGeIdStr(), 
        AgentOsgiGlobals.getInstance().agentSettings.getSyncMsgInterval()));
    
    // One empty list serves as the fallback for both run()-filled parameters when run() has not
    // produced them yet.
    ListParam emptyListParam = new ListParam(new JSONArray());
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_NWK_IFACES_LIST.getGeIdStr(), 
        nwkIfacesList != null ? nwkIfacesList : emptyListParam));
    
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_OSGI_BUNDLE_LIST.getGeIdStr(), 
        osgiBundlesList != null ? osgiBundlesList : emptyListParam, true));

    JSONArray devArr = new JSONArray();
    // Only child devices whose device info has a UUID are listed; the others are skipped.
    for (AbstractChildDevice dev : AgentOsgiGlobals.getInstance().devManager.getDevices()) {
      if (!dev.asGetDevInfo().hasUUID()) continue;
      
      String availableFwStr = "No firmware available";
      if (dev.availableFw != null) {
        availableFwStr = dev.availableFw.getFwVersion();
      }
      
      // Stays "Not running" when there is no upgrade process, when its state is neither
      // IN_PROGRESS nor INITIALIZED, or when progress is negative.
      String fwUpgradeStateStr = "Not running";
      if (dev.fwUpgrProcess != null) {
        switch (dev.fwUpgrProcess.getState()) {
          case IN_PROGRESS:
          case INITIALIZED: {
            // The cast truncates before bucketing, e.g. a progress of 49.9 becomes 49 and yields
            // "Running (25-50%)", while 80 yields "Running (75-100%)".
            int progress = (int)dev.fwUpgrProcess.getProgress();
            if (0 <= progress && progress < 25) {
              fwUpgradeStateStr = "Running (0-25%)";
            } else if (25 <= progress && progress < 50) {
              fwUpgradeStateStr = "Running (25-50%)";
            } else if (50 <= progress && progress < 75) {
              fwUpgradeStateStr = "Running (50-75%)";
            } else if (75 <= progress) {
              fwUpgradeStateStr = "Running (75-100%)";
            }
            break;
          }
          default:
            break;
        }
      }
                
      // Each row holds, in order: device id, UUID, device type, running firmware or "Unknown",
      // available firmware, upgrade state, and "Yes"/"No" for active.
      JSONArray entry = new JSONArray();
      entry.put(dev.asGetDevInfo().getDeviceId());
      entry.put(dev.asGetDevInfo().getUUID());
      entry.put(dev.getCapFile().getDeviceType().getAirSyncPresentationString());
      entry.put(dev.getRunningFirmware() != null ? dev.getRunningFirmware() : "Unknown");
      entry.put(availableFwStr);
      entry.put(fwUpgradeStateStr);
      entry.put(dev.isActive() ? "Yes" : "No");
      devArr.put(entry);
    }
    
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_DEVICES_LIST.getGeIdStr(), new ListParam(devArr)));
    
    JSONArray fwArr = new JSONArray();
    // The package manager may be absent, as getUpgradeStatus allows; the list is then empty.
    PackageManager pkgManager = AgentOsgiGlobals.getInstance().pkgManager;
    // Each row holds the unique id and file size as strings, and armed as the integer 1 or 0;
    // asSetParameters reads columns 0 and 5 of this same layout back.
    for (OtaFirmwareInfo fw : pkgManager != null ? pkgManager.getOtaFirmwares() : Collections.<OtaFirmwareInfo>emptyList()) {
      JSONArray entry = new JSONArray();
      entry.put(Integer.toString(fw.getUniqueId()));
      entry.put(fw.getFilter().getDeviceType().getAirSyncPresentationString());
      entry.put(fw.getFwVersion());
      entry.put(Integer.toString(fw.getFileSize()));
      entry.put(fw.getDescription());
      entry.put(fw.isArmed() ? 1 : 0);
      fwArr.put(entry);
    }
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_FIRMWARES_LIST.getGeIdStr(), 
        new ListParam(fwArr), true));
    
    // Add static configuration.
    config.addAll(staticConfig);
    
    return config;
  }
  
  /**
   * Sets set of parameters in this device.
   * 
   * @param params Set of parameters to set in this device.
   * @return true.
   * @exception AgentDDLExecutionException Received an invalid firmware list.
   */
  @Override
  public boolean asSetParameters(List<ConfigParam> params) 
      throws AgentDDLNotImplementedException, AgentDDLExecutionException {
    // Ids unknown to the capability file are logged and skipped; known ids other than the two
    // handled below fall through to the default branch and are ignored.
    for (ConfigParam p : params) {
      
      // Check if setting given parameter is supported by agent.
      log.trace("setParametersIotGw: {}", p);
      
      CapFileParameterDefinition paramDef = null;
      try {
        paramDef = CapFile.GE_PREDIX_WIFI_ROUTER.getParameterDefByAsId(p.getId());
      } catch (CapFileParameterNotFoundException e) {
        log.debug("Ignoring unknown parameter for GE Predix WiFi Router: {}", p);
        continue;
      }
      
      // Process parameter.
      switch (paramDef) {
        case GE_PREDIX_WIFI_ROUTER_AGENT_SYNC_STATUS_INTERVAL: {
          // The value must arrive as an Integer, or the cast throws; the new interval is written
          // as an OSGi property, while asGetParameters reports it from agentSettings.
          int v = ((Integer)p.getValue()).intValue();
          AgentOsgiProperties.changeOsgiProperty(AgentOsgiProperties.Prop.AGENT_SDK_SYNC_MSG_INTERVAL, 
                  Integer.toString(v));
          break;
        }
          
        case GE_PREDIX_WIFI_ROUTER_FIRMWARES_LIST: {
          // Toggling state of one or more firmware packages.
          String jsonStr = (String)p.getValue();
          try {
            JSONArray arr = new JSONArray(jsonStr);
            for (int i=0; i < arr.length(); i++) {
              JSONArray entry = (JSONArray)arr.get(i);
              String uniqIdStr = entry.getString(0);
              // Any non-zero value arms the package, e.g. a row ["17", ..., 1] arms firmware 17
              // and ["17", ..., 0] disarms it.
              Integer armed = (Integer)entry.get(5);
              log.trace("uniqIdStr='{}' armed={}", uniqIdStr, armed);
              int uniqId = Integer.parseInt(uniqIdStr);
              // Ids with no matching firmware are only logged, so the remaining rows are still
              // processed.
              OtaFirmwareInfo fwInfo = AgentOsgiGlobals.getInstance().pkgManager.getByUniqueId(uniqId);
              if (fwInfo != null) {
                fwInfo.setArmed(armed != 0);
              } else {
                log.debug("Cannot find firmware with unique id: {}", uniqId);
              }
            }
            
          } catch (JSONException | NumberFormatException e) {
            // A bad row or id aborts the loop, but the rows before it have already been applied.
            throw new AgentDDLExecutionException("Received invalid JSON array: " + e.toString());
          } finally {
            // Runs whether or not parsing succeeded, so toggles applied before a failing row are
            // saved.
            AgentOsgiGlobals.getInstance().pkgManager.saveSerializedData();
          }
          break;
        }
          
        default:
          // Since the switch is the last statement in the loop, continue here behaves like break.
          continue;
      } // switch on parameter id

    }
    return true;
  }
  
  /**
   * Get agent statistics.
   * 
   * @return Returns statistics for the agent.
   */
  @Override
  public List<StatParam> asGetStatistics() 
      throws AgentDDLNotImplementedException, AgentDDLExecutionException {
    
    // System statistics.
    List<StatParam> stats = SystemStatistics.getInstance().getStatistics();
            
    // Updated before the check so that the rates reflect the interval since the previous call;
    // without valid rates only the system statistics are returned.
    ampStats.update();
    if (ampStats.hasValidRates()) {
      stats.add(new StatParam(
          CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_AMP_PROTO_RX_BIT_RATE.getGeIdStr(), 
          ProxMiscUtils.roundTo2Decimal(ampStats.getRxBitRate())));
      
      stats.add(new StatParam(CapFileParameterDefinition
          .GE_PREDIX_WIFI_ROUTER_AMP_PROTO_TX_BIT_RATE.getGeIdStr(), 
          ProxMiscUtils.roundTo2Decimal(ampStats.getTxBitRate())));
    }
    
    return stats;
  }

  /**
   * Gets versions of firmware currently running on the device.
   * 
   * @return List of firmware info objects.
   */
  @Override
  public List<FirmwareInfo> getFirmwareInfo() 
      throws AgentDDLNotImplementedException, AgentDDLExecutionException {

    // Always a single RUNNING entry carrying the agent version.
    List<FirmwareInfo> fws = new LinkedList<FirmwareInfo>();
    fws.add(new FirmwareInfo(FirmwareType.RUNNING, "agent", 
            DevicesService.getAgentVersion()));
            
    return fws;
  }

  /**
   * Returns the status of on-going firmware upgrade process.
   * 
   * @return The package manager's upgrade status, or a NONE status
   * if there is no package manager.
   */
  @Override
  public UpgradeStatusInfo getUpgradeStatus() 
      throws AgentDDLNotImplementedException, AgentDDLExecutionException {

    if (AgentOsgiGlobals.getInstance().pkgManager != null) {
      // Returns the package manager's live status object rather than a snapshot.
      return AgentOsgiGlobals.getInstance().pkgManager.fwUpgradeStatus;
    }

    // Reported when no package manager exists: state NONE, zero as the numeric argument and an
    // empty message.
    return new UpgradeStatusInfo(UpgradeStatus.NONE, 0, "");
  }
  
  /**
   * The values come from JVM system properties, os-release lookups, the agent version and the
   * system bundle, none of which are read again after construction.
   */
  private List<ConfigParam> createStaticConfiguration() {
    
    // These values never change - they are cached.
    List<ConfigParam> config = new ArrayList<ConfigParam>();
    
    // Java.
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_JRE_VENDOR.getGeIdStr(), 
        System.getProperty("java.vendor")));
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_JRE_VERSION.getGeIdStr(), 
        System.getProperty("java.version")));
    
    // Operating system.
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_OS_ARCH.getGeIdStr(), 
        System.getProperty("os.arch")));
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_OS_NAME.getGeIdStr(), 
        System.getProperty("os.name")));
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_OS_VERSION.getGeIdStr(), 
        System.getProperty("os.version")));
    
    // Linux (where applicable).
    String osRelName = "";
    String osRelVersionId = "";
    String osRelCodename = "";
    String osRelPrettyName = "";
    // Each os-release field is fetched on its own, so one failing lookup leaves only that field as
    // an empty string; all four parameters are still sent.
    try { 
      osRelName = SystemInfo.getOsRelName(); 
    } catch (CannotGetOsReleaseException e) {}
    
    try { 
      osRelVersionId = SystemInfo.getOsRelVersionId(); 
    } catch (CannotGetOsReleaseException e) {}
    
    try { 
      osRelCodename = SystemInfo.getOsRelCodename(); 
    } catch (CannotGetOsReleaseException e) {}
    
    try { 
      osRelPrettyName = SystemInfo.getOsRelPrettyName(); 
    } catch (CannotGetOsReleaseException e) {}
    
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_DISTRIB_ID.getGeIdStr(), osRelName));
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_DISTRIB_RELEASE.getGeIdStr(), osRelVersionId));
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_DISTRIB_CODENAME.getGeIdStr(), osRelCodename));
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_DISTRIB_DESCRIPTION.getGeIdStr(), osRelPrettyName));
    
    // Agent's version.
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_AGENT_VERSION_STRING.getGeIdStr(), 
        DevicesService.getAgentVersion()));

    // OSGi container name and version, taken from the system bundle.
    Bundle systemBundle = OsgiUtils.getSystemBundle(); 
    // The OSGi container is identified by the system bundle's symbolic name and version.
    String osgiSymbName = systemBundle.getSymbolicName();
    Version osgiVersion = systemBundle.getVersion();
        
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_OSGI_CONTAINER_NAME.getGeIdStr(), osgiSymbName));
    config.add(new ConfigParam(CapFileParameterDefinition
        .GE_PREDIX_WIFI_ROUTER_OSGI_CONTAINER_VERSION.getGeIdStr(), osgiVersion.toString()));

    log.debug("Created static configuration: {}", config);
    return config;
  }

  @Override
  public void run() {
    log.trace("Updating Predix GW parameters");
    
    // Network interfaces parameter.
    try {
      // Network interface errors are caught below, so the bundle list is still refreshed after a
      // failed interface scan.
      JSONArray ifaceArr = new JSONArray();
          
      Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
      for (NetworkInterface iface : Collections.list(ifaces)) {
        String name = iface.getName();
        String displayName = iface.getDisplayName();
        String mtu = Integer.toString(iface.getMTU());
        // Rows show "Unknown" when this conversion gives null.
        String hwAddr = ProxMiscUtils.bytesToHexString(iface.getHardwareAddress());
        
        StringBuilder ipv4Builder = new StringBuilder(50);
        StringBuilder ipv6Builder = new StringBuilder(50);

        Enumeration<InetAddress> inetAddresses = iface.getInetAddresses();
        for (InetAddress addr : Collections.list(inetAddresses)) {
          if (addr instanceof Inet4Address) {
            String addr4 = addr.getHostAddress();
            ipv4Builder.append(addr4).append(", ");
          } else if (addr instanceof Inet6Address) {
            String addr6 = addr.getHostAddress();
            // Drop everything starting with '%' sign.
            int idx = addr6.indexOf('%');
            if (idx >= 0) {
              addr6 = addr6.substring(0, idx);
            }
            ipv6Builder.append(addr6).append(", ");
          }
        }
        
        // Chomp the last ', '.
        if (ipv4Builder.length() >= 2) 
          ipv4Builder.setLength(ipv4Builder.length() - 2);

        if (ipv6Builder.length() >= 2) 
          ipv6Builder.setLength(ipv6Builder.length() - 2);
        
        // Removes any '/' characters from the joined address text.
        String ipv4Addrs = ipv4Builder.toString().replaceAll("/", "");
        String ipv6Addrs = ipv6Builder.toString().replaceAll("/", "");
        
        // If empty send "None".
        if (ipv4Addrs.length() == 0) ipv4Addrs = "None";
        if (ipv6Addrs.length() == 0) ipv6Addrs = "None";
        
        // Flags are comma-joined, e.g. "UP,MULTICAST"; the field is empty when no flag applies.
        StringBuilder sbInfo = new StringBuilder(50);
        if (iface.isUp()) {
          sbInfo.append("UP,");
        }
        if (iface.isLoopback()) {
          sbInfo.append("LOOPBACK,");
        }
        if (iface.isPointToPoint()) {
          sbInfo.append("POINT-TO-POINT,");
        }
        if (iface.isVirtual()) {
          sbInfo.append("VIRTUAL,");
        }
        if (iface.supportsMulticast()) {
          sbInfo.append("MULTICAST,");
        }
        // Chomp the last ','
        if (sbInfo.length() >= 1) 
          sbInfo.setLength(sbInfo.length() - 1);
        
        String info = sbInfo.toString();
        
        // Each row holds, in order: name, display name, hardware address, MTU, IPv4 addresses,
        // IPv6 addresses and flags.
        JSONArray entry = new JSONArray();
        entry.put(name != null ? name : "Unknown"); // should not be NULL
        entry.put(displayName != null ? displayName : "Unknown"); // should not be NULL
        entry.put(hwAddr != null ? hwAddr : "Unknown"); // should not be NULL
        entry.put(mtu);
        entry.put(ipv4Addrs);
        entry.put(ipv6Addrs);
        entry.put(info);
        
        ifaceArr.put(entry);
      }
      
      // Assigned only after every interface has been processed, so a SocketException thrown part
      // way leaves the previous list in place.
      this.nwkIfacesList = new ListParam(ifaceArr);
      log.trace("Updated nkw ifaces list: {}", nwkIfacesList);
    } catch (SocketException e) {
      log.debug("Problem with creating nwk ifaces list:", e);
    }
    
    // OSGi bundle list parameter.
    JSONArray bundleArr = new JSONArray();
    // Each row holds, in order: bundle id, name, symbolic name, vendor, version, category, state,
    // Bnd-LastModified and description; missing vendor, category, Bnd-LastModified and description
    // become "", while the name is put as it is.
    for (Bundle b : OsgiUtils.getBundles()) {
      @SuppressWarnings("unchecked")
      Dictionary<String, String> headers = b.getHeaders();
      long id = b.getBundleId();
      String name = headers.get("Bundle-Name"); // might be null
      String symbolicName = b.getSymbolicName();
      String vendor = headers.get("Bundle-Vendor");
      String version = b.getVersion().toString();
      String category = headers.get("Bundle-Category");
      String state = OsgiUtils.bundleStateAsString(b);
      // Non-universal attribute - specific to bnd tool.
      String bndLastModified = headers.get("Bnd-LastModified");
      String desc = headers.get("Bundle-Description");
      
      JSONArray entry = new JSONArray();
      entry.put(id);
      entry.put(name);
      entry.put(symbolicName);
      entry.put(vendor != null ? vendor : "");
      entry.put(version);
      entry.put(category != null ? category : "");
      entry.put(state);
      entry.put(bndLastModified != null ? bndLastModified : "");
      entry.put(desc != null ? desc : "");
      
      bundleArr.put(entry);
    }
    // Replaced on every run, so bundles installed or removed since the last run show up at the
    // next parameter report.
    this.osgiBundlesList = new ListParam(bundleArr);
    log.trace("Updated OSGi bundles list: {}", osgiBundlesList);
  }
}
