package com.aldero.agentcomm;

/**
 * Agent/concentrator mode.
 */
public enum AgentMode
{
	/**
	 * Agent mode. In this mode, agent is able to report only one device.
	 */
	SINGLE_DEVICE,

	/**
	 * Concentrator mode. In this mode, agent is able to report many devices
	 * (directly/externally connected).
	 */
	CONCENTRATOR
}
