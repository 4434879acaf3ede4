/*
 * Serves the agent's device requests (listing, configuration, statistics, topology, firmware and
 * remote commands) by reading the shared AgentOsgiGlobals singleton. Per-device methods first
 * resolve an ID to either the gateway device predixGwAs or a child from devManager. An unknown ID
 * raises AgentDDLNotImplementedException and an inactive device raises AgentDDLExecutionException.
 * Configuration tracking works as a cycle: getParameters or setParameters record a baseline,
 * getChangedParameters compares the device against it, and confirmConfigChange marks the device as
 * in sync again. RuntimeExceptions are logged at debug level and rethrown as
 * AgentDDLExecutionException with the original exception's text.
 */
package com.aldero.osgiagent.impl;

import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.aldero.agent.AgentDDL;
import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agent.CommandResultStatus;
import com.aldero.agentcomm.model.ConfigParam;
import com.aldero.agentcomm.model.Connection;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.model.FirmwareInfo;
import com.aldero.agentcomm.model.FirmwareUpgradeInfo;
import com.aldero.agentcomm.model.StatParam;
import com.aldero.agentcomm.model.UpgradeStatusInfo;
import com.aldero.osgiagent.impl.devices.AbstractChildDevice;
import com.aldero.osgiagent.impl.upgrade.GePackageType;
import com.aldero.osgiagent.impl.upgrade.PackageInfo;
import com.aldero.utils.ProxMiscUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentOsgiConcentratorDDL extends AgentDDL
{
	private static Logger log = LoggerFactory.getLogger(AgentOsgiConcentratorDDL.class.getName());

	/**
	 * Builds the list only from devManager's children that are active, so the gateway device
	 * predixGwAs is not part of it.
	 */
	@Override
	public List<DeviceInfo> getConnectedDevices()
	{
		List<DeviceInfo> devs = new LinkedList<>();

		for (AbstractChildDevice dev : AgentOsgiGlobals.getInstance().devManager.getDevices())
			if (dev.isActive())
				devs.add(dev.asGetDevInfo());

		return devs;
	}

	@Override
	public List<ConfigParam> getParameters(String deviceId) throws AgentDDLNotImplementedException, AgentDDLExecutionException
	{
		try
		{
			AirSyncDevice dev = getAirSyncDevice(deviceId);
			if (dev == null)
				throw new AgentDDLNotImplementedException();
			throwExceptionIfNotActive(dev);

			// The returned list is also stored as the baseline that getChangedParameters later
			// compares against, so reading parameters resets drift detection.
			List<ConfigParam> config = dev.asGetParameters();
			dev.asSetLastSentConfig(config);
			return config;
		}
		catch (RuntimeException e)
		{
			log.debug("DDL getParameters exception:", e);
			throw new AgentDDLExecutionException("Unexpected exception: " + e.toString());
		}
	}

	@Override
	public List<ConfigParam> getChangedParameters(String deviceId) throws AgentDDLNotImplementedException, AgentDDLExecutionException
	{
		try
		{
			AirSyncDevice dev = getAirSyncDevice(deviceId);
			if (dev == null)
				throw new AgentDDLNotImplementedException();
			throwExceptionIfNotActive(dev);


			// eagerly poll for changes
			if (dev.asIsConfigInSync())
			{
				List<ConfigParam> last = dev.asGetLastSentConfig();
				List<ConfigParam> curr = dev.asGetParameters();

				log.trace("Checking config synchro: {}", dev);
				log.trace("Config last: {}", last);
				log.trace("Config curr: {}", curr);

				if (!ProxMiscUtils.airsyncConfigsAreEqual(last, curr))
				{
					log.debug("Config is out-of-sync for {}", dev);
					dev.asSetConfigInSync(false);
				}
			}


			// Returning null rather than an empty list is how "no change" is signalled to the
			// caller.
			if (dev.asIsConfigInSync())
				return null;

			// any non-empty list signals a changed configuration
			List<ConfigParam> config = new LinkedList<>();
			config.add(new ConfigParam("fake id", "fake param"));
			return config;
		}
		catch (RuntimeException e)
		{
			log.debug("DDL getChangedParameters exception:", e);
			throw new AgentDDLExecutionException("Unexpected exception: " + e.toString());
		}
	}

	@Override
	public void confirmConfigChange(String deviceId) throws AgentDDLNotImplementedException, AgentDDLExecutionException
	{
		try
		{
			AirSyncDevice dev = getAirSyncDevice(deviceId);
			if (dev == null)
				throw new AgentDDLNotImplementedException();
			throwExceptionIfNotActive(dev);

			dev.asSetConfigInSync(true);
		}
		catch (RuntimeException e)
		{
			log.debug("DDL confirmConfigChange exception:", e);
			throw new AgentDDLExecutionException("Unexpected exception: " + e.toString());
		}
	}

	@Override
	public boolean setParameters(String deviceId, List<ConfigParam> params) throws AgentDDLNotImplementedException, AgentDDLExecutionException
	{
		try
		{
			AirSyncDevice dev = getAirSyncDevice(deviceId);
			if (dev == null)
				throw new AgentDDLNotImplementedException();
			throwExceptionIfNotActive(dev);

			// The baseline is updated whatever this returns, so a rejected set still changes what
			// counts as "last sent".
			boolean ret = dev.asSetParameters(params);

			List<ConfigParam> last = dev.asGetLastSentConfig();
			// Merges the values just set into the baseline so a later getChangedParameters does
			// not report the device's own applied values as drift. Only IDs already in the
			// baseline are kept, and the first match wins. For example, baseline [a=1, b=2] with
			// params [b=5, c=7] becomes [a=1, b=5], and c is dropped. With an empty or null
			// baseline nothing is stored.
			if (!CollectionUtils.isEmpty(last))
			{
				List<ConfigParam> newConfig = new LinkedList<>();

				for (ConfigParam pLast : last)
				{
					ConfigParam toAdd = pLast;

					for (ConfigParam pSet : params)
						if (pSet.getId().equals(pLast.getId()))
						{
							toAdd = pSet;
							break;
						}

					newConfig.add(toAdd);
				}

				dev.asSetLastSentConfig(newConfig);
			}

			return ret;
		}
		catch (RuntimeException e)
		{
			log.debug("DDL setParameters exception:", e);
			throw new AgentDDLExecutionException("Unexpected exception: " + e.toString());
		}
	}

	@Override
	public List<StatParam> getStatistics(String deviceId) throws AgentDDLNotImplementedException, AgentDDLExecutionException
	{
		// The feature switch is checked before the try block, so a disabled setting reports "not
		// implemented" and not an execution error.
		if (!AgentOsgiGlobals.getInstance().sendStatisticsToAirSync)
			throw new AgentDDLNotImplementedException();

		try
		{
			AirSyncDevice dev = getAirSyncDevice(deviceId);
			if (dev == null)
				throw new AgentDDLNotImplementedException();
			throwExceptionIfNotActive(dev);

			return dev.asGetStatistics();
		}
		catch (RuntimeException e)
		{
			log.debug("DDL getStatistics exception:", e);
			throw new AgentDDLExecutionException("Unexpected exception: " + e.toString());
		}
	}

	@Override
	public List<Connection> getTopology() throws AgentDDLNotImplementedException, AgentDDLExecutionException
	{
		try
		{
			// The 20 is only an initial capacity; the list grows as needed.
			List<Connection> conns = new ArrayList<>(20);

			// The topology only includes active devices.

			// A "border router" is a device whose ID ends with "BR", an "end node" one whose ID ends with "EN".
			// All other devices are reported as connected directly to the Predix gateway.

			List<AbstractChildDevice> borderRouterList = new LinkedList<>();
			List<AbstractChildDevice> endNodeList = new LinkedList<>();
			List<AbstractChildDevice> otherList = new LinkedList<>();


			// Classify active devices by their device ID suffix.
			for (AbstractChildDevice dev : AgentOsgiGlobals.getInstance().devManager.getDevices())
			{
				if (!dev.isActive())
					continue;

				// The suffix test is case-insensitive: "node12br" becomes "NODE12BR" and counts as
				// a border router. An ID ending in neither suffix, such as "sensor1", goes to
				// otherList.
				String didUpperCase = dev.asGetDevInfo().getDeviceId().toUpperCase();

				if (didUpperCase.endsWith("BR"))
					borderRouterList.add(dev);
				else if (didUpperCase.endsWith("EN"))
					endNodeList.add(dev);
				else
					otherList.add(dev);
			}


			// Every border router and every unclassified device is reported with this gateway ID
			// as its parent.
			String predixGatewayDid = AgentOsgiGlobals.getInstance().predixGwAs.asGetDevInfo().getDeviceId();

			// Match border routers with end nodes using the IP address as a criteria.
			// End nodes that no border router claimed are left out of the topology report.

			for (AbstractChildDevice borderRouter : borderRouterList)
			{
				// Announce each active border router:
				conns.add(new Connection(borderRouter.asGetDevInfo().getDeviceId(), predixGatewayDid));

				// Removing a matched end node means it is attached only to the first border router
				// with an equal address, even if several match. It also leaves endNodeList holding
				// only the unmatched nodes for the log below.
				for (Iterator<AbstractChildDevice> it = endNodeList.iterator(); it.hasNext();)
				{
					AbstractChildDevice endNode = it.next();

					// if this end node is served by this border router, report it:
					if (borderRouter.getInetAddr().equals(endNode.getInetAddr()))
					{
						conns.add(new Connection(endNode.asGetDevInfo().getDeviceId(), borderRouter.asGetDevInfo().getDeviceId()));

						// Mark this end node as reported, remove it from the list of orphaned nodes:
						it.remove();
					}
				}

			}


			// Debug print those end nodes that haven't been put in any topology report.

			if (!endNodeList.isEmpty())
			{
				log.debug("Orphaned end nodes detected, not reporting in topology");
				for (AbstractChildDevice endNode : endNodeList)
					log.debug(" > {} ", endNode);
			}


			// All other devices are reported as connected to the Predix gateway:
			for (AbstractChildDevice other : otherList)
				conns.add(new Connection(other.asGetDevInfo().getDeviceId(), predixGatewayDid));


			// The guard skips walking the whole list when debug logging is off.
			if (log.isDebugEnabled())
			{
				log.debug("Topology from DDL [{}]", conns.size());
				for (Connection c : conns)
					log.debug(" > {}", c);
			}


			return conns;
		}
		catch (RuntimeException e)
		{
			log.debug("DDL getTopology exception:", e);
			throw new AgentDDLExecutionException("Unexpected exception: " + e.toString());
		}
	}

	@Override
	public List<FirmwareInfo> getFirmwareInfo(String deviceId) throws AgentDDLNotImplementedException, AgentDDLExecutionException
	{
		try
		{
			AirSyncDevice dev = getAirSyncDevice(deviceId);
			if (dev == null)
				throw new AgentDDLNotImplementedException();
			throwExceptionIfNotActive(dev);

			return dev.getFirmwareInfo();
		}
		catch (RuntimeException e)
		{
			log.debug("DDL getFirmwareInfo exception:", e);
			throw new AgentDDLExecutionException("Unexpected exception: " + e.toString());
		}
	}

	@Override
	public UpgradeStatusInfo getUpgradeStatus(String deviceId) throws AgentDDLNotImplementedException, AgentDDLExecutionException
	{
		try
		{
			AirSyncDevice dev = getAirSyncDevice(deviceId);
			if (dev == null)
				throw new AgentDDLNotImplementedException();
			throwExceptionIfNotActive(dev);

			return dev.getUpgradeStatus();
		}
		catch (RuntimeException e)
		{
			log.debug("DDL getUpgradeStatus exception:", e);
			throw new AgentDDLExecutionException("Unexpected exception: " + e.toString());
		}
	}

	@Override
	public void upgradeFirmware(String deviceId, FirmwareUpgradeInfo info) throws AgentDDLNotImplementedException, AgentDDLExecutionException
	{
		try
		{
			// Firmware upgrades are accepted only for the gateway's own ID. Child device IDs are
			// reported as not implemented.
			if (!isPredixGwDeviceId(deviceId))
				throw new AgentDDLNotImplementedException();

			// Only the "agent" module of the Predix gateway can be upgraded

			if (!"agent".equalsIgnoreCase(info.getModule()))
				throw new AgentDDLExecutionException("Unsupported module upgrade: " + info.getModule());

			GePackageType pkgType = null;
			URL url = null;

			// GePackageType.getByName signals an unknown type with IllegalArgumentException. It is
			// caught here so the caller gets a type-specific message instead of the generic
			// wrapper from the outer catch.
			try
			{
				pkgType = GePackageType.getByName(info.getType());
			}
			catch (IllegalArgumentException e)
			{
				throw new AgentDDLExecutionException("Unsupported type of upgrade: " + info.getType());
			}

			try
			{
				url = new URL(info.getUrl());
			}
			catch (IOException e)
			{
				throw new AgentDDLExecutionException("Malformed URL: " + e.toString());
			}

			PackageInfo pkgInfo = new PackageInfo(deviceId, info.getAssignmentId(), pkgType, url, info.getSize(), info.getSignature());
			// Work after validation is handed to the package manager. This method does not wait
			// for the download or the install.
			AgentOsgiGlobals.getInstance().pkgManager.startNewPackage(pkgInfo);
		}
		catch (RuntimeException e)
		{
			log.debug("DDL upgradeFirmware exception:", e);
			throw new AgentDDLExecutionException("Unexpected exception: " + e.toString());
		}
	}

	@Override
	public CommandResultStatus executeCommand(String command, String output) throws AgentDDLNotImplementedException, AgentDDLExecutionException
	{
		// The dispatcher is checked before the URL is parsed, so a missing service is reported
		// even when the output URL is also invalid.
		if (AgentOsgiGlobals.getInstance().commandDispatcher == null)
			throw new AgentDDLExecutionException("Command dispatcher OSGi service is not available!");

		URL url = null;
		try
		{
			url = new URL(output);
		}
		catch (MalformedURLException e)
		{
			throw new AgentDDLExecutionException("Received malformed output URL: " + e.getMessage());
		}

		try
		{
			// The dispatcher fills this buffer, and its text is returned with every result code,
			// not only with failures.
			StringBuffer failureReason = new StringBuffer();

			CommandStatus ret = AgentOsgiGlobals.getInstance().commandDispatcher.dispatchCommand(command, url, failureReason);

			switch (ret)
			{
				case SUCCESS:
					return CommandResultStatus.create(CommandResultStatus.ResultCode.SUCCESS, failureReason.toString());
				case DELIVERED:
					return CommandResultStatus.create(CommandResultStatus.ResultCode.DELIVERED, failureReason.toString());
				case FAILURE:
					return CommandResultStatus.create(CommandResultStatus.ResultCode.FAILURE, failureReason.toString());
				case NOTSUPPORTED:
					return CommandResultStatus.create(CommandResultStatus.ResultCode.NOTSUPPORTED, failureReason.toString());
				// Reached for any CommandStatus constant other than the four mapped above.
				default:
					throw new AgentDDLExecutionException("Invalid result code returned by dispatchCommand(): " + ret);
			}
		}
		catch (RuntimeException e)
		{
			log.debug("DDL executeCommand exception:", e);
			throw new AgentDDLExecutionException("Unexpected exception: " + e.toString());
		}
	}

	private boolean isPredixGwDeviceId(String did)
	{
		// Compares with the gateway ID on the receiver side, so a null did gives false. This needs
		// predixGwAs to have been set by initDeviceId.
		return AgentOsgiGlobals.getInstance().predixGwAs.asGetDevInfo().getDeviceId().equals(did);
	}

	/**
	 * The gateway is checked first, so its ID never reaches devManager. A null result means the ID
	 * is unknown, and callers turn that into AgentDDLNotImplementedException.
	 */
	private AirSyncDevice getAirSyncDevice(String did)
	{
		if (isPredixGwDeviceId(did))
			return AgentOsgiGlobals.getInstance().predixGwAs;

		return AgentOsgiGlobals.getInstance().devManager.getDeviceByDeviceId(did);
	}

	private void throwExceptionIfNotActive(AirSyncDevice dev) throws AgentDDLExecutionException
	{
		if (!dev.isActive())
			throw new AgentDDLExecutionException("Device is inactive: " + dev.asGetDevInfo().getDeviceId());
	}
}
