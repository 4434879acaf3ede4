/*
 * Builds, on demand, a list of id/value statistic parameters from a single shared instance.
 * getStatistics reads JRE memory and uptime and system uptime from the utility class with the same
 * simple name. It takes memory, CPU and disk usage from fields of AgentOsgiGlobals, and adds six
 * receive/transmit rates for each monitored interface. Percentages and rates are rounded to two
 * decimals in the parameters, while trace logs show raw values. The interface list, fixed in the
 * constructor, holds only eth0.
 */
package com.aldero.osgiagent.impl;

import com.aldero.agentcomm.model.StatParam;
import com.aldero.capfiles.CapFileParameterDefinition;
import com.aldero.utils.ProxMiscUtils;
import com.aldero.utils.iface.IfaceL2RatesNotAvailableException;
import com.aldero.utils.iface.InterfaceL2Rates;
import com.aldero.utils.iface.InterfaceStatistics;
import com.aldero.utils.system.CannotGetSystemUptimeException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects JRE, system and interface statistics on request
 *
 */
public class SystemStatistics {
	
	private static Logger log = LoggerFactory.getLogger(SystemStatistics.class.getName());
	
	/**
	 * Created eagerly when the class loads; the private constructor means this is the only
	 * instance, and all callers share its interface list.
	 */
	private static SystemStatistics instance = new SystemStatistics();
	public static SystemStatistics getInstance() { return instance; }
	
	// list of interfaces we are interested in
	private final List<InterfaceStatistics> interfaces = new ArrayList<InterfaceStatistics>();
	
	/**
	 * Any interface added here also needs a case in the switch in getStatistics, or it is skipped
	 * and reports nothing.
	 */
	private SystemStatistics() {
		interfaces.add(new InterfaceStatistics("eth0"));
	}
	
	/*
	 * Get the collected statistics
	 */
	
	public List<StatParam> getStatistics() {
		log.trace("Update and get statistics");
		// A new list is built on every call, so the caller owns it; entries appear in a fixed
		// order: JRE values, system values, then interface rates.
		List<StatParam> stats = new ArrayList<StatParam>();
	
		// Add JRE memory usage
		double jreMemUsage = com.aldero.utils.system.SystemStatistics.getJreMemUsage();
		stats.add(new StatParam(CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_JRE_MEM_USAGE.getAsIdStr(), 
								ProxMiscUtils.roundTo2Decimal(jreMemUsage)));
		log.trace("{} = {}%", CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_JRE_MEM_USAGE, jreMemUsage);
	
		// Add JRE uptime
		int jreUptime = com.aldero.utils.system.SystemStatistics.getJreUptime();
		stats.add(new StatParam(CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_JRE_UPTIME.getAsIdStr(), 
								jreUptime));
		log.trace("{} = {}s", CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_JRE_UPTIME, jreUptime);
		
		// Add OS uptime
		// Note: only on Linux
		try {
			// If uptime can't be read, the parameter is left out of the list entirely rather than
			// sent with a placeholder; the failure is logged only on Linux and stays silent
			// elsewhere.
			int sysUptime = com.aldero.utils.system.SystemStatistics.getSystemUptime();
			stats.add(new StatParam(CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_SYSTEM_UPTIME.getAsIdStr(),
									sysUptime));
			log.trace("{} = {}s", CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_SYSTEM_UPTIME, sysUptime);
		} catch (CannotGetSystemUptimeException e) {
			if (SystemUtils.IS_OS_LINUX) log.debug("Cannot get system uptime: {}", e.toString());
		}
	
		// Add system memory usage
		stats.add(new StatParam(CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_SYSTEM_MEM_USAGE.getAsIdStr(), 
								ProxMiscUtils.roundTo2Decimal(AgentOsgiGlobals.getInstance().memoryUsage)));
		// These usage figures are not measured here; they are whatever AgentOsgiGlobals holds at
		// call time, read once for the parameter and again for this log line.
		log.trace("{} = {}%", CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_SYSTEM_MEM_USAGE, AgentOsgiGlobals.getInstance().memoryUsage);
		
		// Add system CPU usage
		stats.add(new StatParam(CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_SYSTEM_CPU_USAGE.getAsIdStr(), 
								ProxMiscUtils.roundTo2Decimal(AgentOsgiGlobals.getInstance().cpuUsage)));
		log.trace("{} = {}%", CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_SYSTEM_CPU_USAGE, AgentOsgiGlobals.getInstance().cpuUsage);		
		
		// Add system disk usage
		stats.add(new StatParam(CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_SYSTEM_DISK_USAGE.getAsIdStr(), 
							ProxMiscUtils.roundTo2Decimal(AgentOsgiGlobals.getInstance().diskUsage)));
		log.trace("{} = {}%", CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_SYSTEM_DISK_USAGE, AgentOsgiGlobals.getInstance().diskUsage);
		
		
		for (InterfaceStatistics iface : interfaces) {
			// Counters are refreshed before rates are requested; if rates are unavailable, the
			// interface adds nothing this round and the loop moves on.
			iface.updateL2Stats();
			InterfaceL2Rates rates;
			try {
				rates = iface.getL2Rates();
			} catch (IfaceL2RatesNotAvailableException e) {
				// Just skip and move forward
				continue;
			}
			
			// Logic to determine parameters
			 CapFileParameterDefinition rxBitRate = null;
			 CapFileParameterDefinition rxPacketsRate = null;
			 CapFileParameterDefinition rxErrorsRate = null;
			 CapFileParameterDefinition txBitRate = null;
			 CapFileParameterDefinition txPacketsRate = null;
			 CapFileParameterDefinition txErrorsRate = null;
			 // The continue in the default branch applies to the enclosing for loop, so the
			 // definitions left null below are never dereferenced.
			 switch (iface.getName()) {
			 case "eth0":
				 rxBitRate = CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_RX_BIT_RATE;
				 rxPacketsRate = CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_RX_PACKETS_RATE;
				 rxErrorsRate = CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_RX_ERRORS_RATE;
				 txBitRate = CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_TX_BIT_RATE;
				 txPacketsRate = CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_TX_PACKETS_RATE;
				 txErrorsRate = CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_TX_ERRORS_RATE;
				 break;
			 default:
				 // Interfaces without parameter definitions are skipped
				 continue;
			 }
			
			// Adds the six rates in rx then tx order (bit, packets, errors), each rounded to two
			// decimals, keyed by the matching definition's id string.
			stats.add(new StatParam(rxBitRate.getAsIdStr(), 
									ProxMiscUtils.roundTo2Decimal(rates.getRxBitRate())));
			stats.add(new StatParam(rxPacketsRate.getAsIdStr(), 
									ProxMiscUtils.roundTo2Decimal(rates.getRxPacketsRate())));
			stats.add(new StatParam(rxErrorsRate.getAsIdStr(), 
									ProxMiscUtils.roundTo2Decimal(rates.getRxErrorsRate())));			
			stats.add(new StatParam(txBitRate.getAsIdStr(), 
									ProxMiscUtils.roundTo2Decimal(rates.getTxBitRate())));
			stats.add(new StatParam(txPacketsRate.getAsIdStr(), 
									ProxMiscUtils.roundTo2Decimal(rates.getTxPacketsRate())));
			stats.add(new StatParam(txErrorsRate.getAsIdStr(), 
									ProxMiscUtils.roundTo2Decimal(rates.getTxErrorsRate())));
			// The guard avoids twelve getter calls and log formatting when trace logging is off.
			if (log.isTraceEnabled()) {
				log.trace("({}) {} = {}", iface.getName(), rxBitRate, rates.getRxBitRate());
				log.trace("({}) {} = {}", iface.getName(), rxPacketsRate, rates.getRxPacketsRate());
				log.trace("({}) {} = {}", iface.getName(), rxErrorsRate, rates.getRxErrorsRate());
				log.trace("({}) {} = {}", iface.getName(), txBitRate, rates.getTxBitRate());
				log.trace("({}) {} = {}", iface.getName(), txPacketsRate, rates.getTxPacketsRate());
				log.trace("({}) {} = {}", iface.getName(), txErrorsRate, rates.getTxErrorsRate());
			}
			
		}
		
		return stats;		
	}	

}
