/*
 * Base checked exception for agent communication errors, with an optional message.
 */
package com.aldero.agentcomm;

/**
 * Generic Airsync library exception.
 */
public class AgentException extends Exception
{

	public AgentException()
	{
		super();
	}

	public AgentException(String msg)
	{
		super(msg);
	}

}
