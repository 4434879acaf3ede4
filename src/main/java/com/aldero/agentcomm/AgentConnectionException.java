/*
 * Signals a failure to reach the server, such as no registered HTTP client.
 */
package com.aldero.agentcomm;

/**
 * Connection exceptions.
 */
public class AgentConnectionException extends AgentException
{
	public AgentConnectionException()
	{
		super();
	}

	public AgentConnectionException(String msg)
	{
		super(msg);
	}

}
