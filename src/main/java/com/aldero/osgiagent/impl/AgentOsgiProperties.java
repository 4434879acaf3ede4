/*
 * Reads typed values from an OSGi configuration map keyed by the Prop names, falling back to a
 * caller-supplied default when a key is absent or unusable. It can also write a single property
 * back to the configuration of the "com.aldero.osgiagent.impl.DevicesService" PID through
 * OsgiUtils.
 */
package com.aldero.osgiagent.impl;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentOsgiProperties
{
	private static final Logger log = LoggerFactory.getLogger(AgentOsgiProperties.class);
	
	// OSGi property names
	public enum Prop
	{
		AGENT_BOOTSTRAP_INFO("agent.bootstrap.info"),
		AGENT_SDK_SYNC_MSG_INTERVAL("agent.sdk.sync.msg.interval"),
		AGENT_SDK_SYNC_MSG_INTERVAL_MARGIN("agent.sdk.sync.msg.interval.margin"),
		AGENT_SDK_UAA_URL("agent.sdk.uaa.url"),
		AGENT_SDK_UAA_USER("agent.sdk.uaa.user"),
		AGENT_SDK_UAA_PASS("agent.sdk.uaa.pass"),

		HTTP_CONNECTION_TIMEOUT("http.connection.timeout"),

		CLOUD_REPORTING_MODE("cloud.reporting.mode"),
		SEND_STATISTICS_TO_AIRSYNC("send.statistics.to.airsync"),
		PACKAGE_EXPIRATION_TIMEOUT("package.expiration.timeout"),
		PACKAGE_DOWNLOAD_RETRY_BACKOFF("package.download.retry.backoff"),
		USE_GE_HTTP_CLIENT_WITHOUT_TOKENS("use.ge.http.client.without.tokens"),
		
		PRINT_DEVICES_SIMPLE_INFO_INTERVAL("print.devices.simple.info.interval"),
		PRINT_DEVICES_DETAILED_INFO_INTERVAL("print.devices.detailed.info.interval"),
		USE_TWO_STEP_DOWNLOAD("use.two.step.download"),
		
		OTA_MAX_NUMBER_OF_RUNNING_FW_UPGRADES("ota.max.number.of.running.fw.upgrades"),
		OTA_DEVICE_UPGRADE_BLOCKING_PERIOD("ota.device.upgrade.blocking.period"),
		OTA_SHAPER_ENABLED("ota.shaper.enabled"),
		OTA_SHAPER_TX_MIN_RATE("ota.shaper.tx.min.rate"),
		OTA_SHAPER_TX_MAX_RATE("ota.shaper.tx.max.rate"),
		OTA_SHAPER_RX_RATE_CALC_PERIOD("ota.shaper.rx.rate.calc.period"),
		OTA_SHAPER_TX_SEND_PERIOD("ota.shaper.tx.send.period"),
		OTA_SHAPER_RX_THRESHOLD_HIGH("ota.shaper.rx.threshold.high"),
		OTA_SHAPER_RX_THRESHOLD_LOW("ota.shaper.rx.threshold.low"),

		ALARM_CPU_USAGE_THRESHOLD("alarm.cpu.usage.threshold"),
		ALARM_MEMORY_USAGE_THRESHOLD("alarm.memory.usage.threshold"),
		ALARM_DISK_USAGE_THRESHOLD("alarm.disk.usage.threshold");
		
		Prop(String n)
		{
			name = n;
		}
		
		public String getName()
		{
			return name;
		}
		
		private final String name;
	}

		
	/**
	 * The value is cast to String, so a non-String value under this key throws ClassCastException
	 * instead of returning defVal.
	 */
	public static String getStringValue(Map<String, ?> props, Prop prop, String defVal)
	{
		String ret = (String)props.get(prop.name);
		return (ret != null) ? ret : defVal;
	}
	
	/**
	 * A missing key or a non-numeric string both give defVal. For example, "abc" is logged at
	 * debug level and the default is returned, while "30" returns 30.
	 */
	public static int getIntValue(Map<String, ?> props, Prop prop, int defVal)
	{
		String intStr = (String)props.get(prop.name);
		try {
			return (intStr != null) ? Integer.parseInt(intStr) : defVal;
		} catch (NumberFormatException e) {
			log.debug("Invalid int value of {}: {}", prop, intStr);
			return defVal;
		}
	}

	/**
	 * Only "yes", ignoring case, counts as true; "true" or "1" read as false. The default is
	 * turned into "yes" or "no" so that an absent key goes through the same comparison.
	 */
	public static boolean getBoolValue(Map<String, ?> props, Prop prop, boolean defVal)
	{
		String defValStr = defVal ? "yes" : "no";
		return "yes".equalsIgnoreCase(getStringValue(props, prop, defValStr));
	}


	/**
	 * Wraps the single property in a new map before handing it to OsgiUtils, so each call changes
	 * one key.
	 */
	public static void changeOsgiProperty(Prop prop, String value)
	{
		Map<String, String> newProps = new HashMap<>();
		newProps.put(prop.name, value);

		try
		{
			OsgiUtils.changeOsgiProperties("com.aldero.osgiagent.impl.DevicesService", newProps);
		}
		catch (OsgiUtils.OsgiUtilsException e1)
		{
			// a failure to change the property is only logged
			log.error("Cannot change OSGi property {}: {}", prop.name, e1.getMessage());
		}

	}
}
