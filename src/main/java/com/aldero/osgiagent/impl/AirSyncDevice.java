/*
 * Defines the device view used by AgentOsgiConcentratorDDL: activity, identity, a config-sync flag
 * with its last-sent baseline, parameters, statistics and firmware state.
 */
package com.aldero.osgiagent.impl;

import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.AgentDDLNotImplementedException;
import com.aldero.agentcomm.model.ConfigParam;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.model.FirmwareInfo;
import com.aldero.agentcomm.model.StatParam;
import com.aldero.agentcomm.model.UpgradeStatusInfo;

import java.util.List;

public interface AirSyncDevice
{
	public boolean isActive();

	public DeviceInfo asGetDevInfo();

	/**
	 * The flag and the baseline are held by the device but managed by the DDL's get, set and
	 * confirm cycle.
	 */
	public boolean asIsConfigInSync();
	public void asSetConfigInSync(boolean inSync);

	public List<ConfigParam> asGetLastSentConfig();
	public void asSetLastSentConfig(List<ConfigParam> config);

	/**
	 * Implementations may throw these checked exceptions, which the DDL passes straight on to its
	 * caller.
	 */
	public List<ConfigParam> asGetParameters() throws AgentDDLNotImplementedException, AgentDDLExecutionException;
	public boolean asSetParameters(List<ConfigParam> params) throws AgentDDLNotImplementedException, AgentDDLExecutionException;

	public List<StatParam> asGetStatistics() throws AgentDDLNotImplementedException, AgentDDLExecutionException;

	public List<FirmwareInfo> getFirmwareInfo() throws AgentDDLNotImplementedException, AgentDDLExecutionException;
	public UpgradeStatusInfo getUpgradeStatus() throws AgentDDLNotImplementedException, AgentDDLExecutionException;
}
