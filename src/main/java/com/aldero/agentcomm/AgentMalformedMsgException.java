/*
 * Signals a message whose content could not be parsed, such as invalid JSON.
 */
package com.aldero.agentcomm;

/**
 * Parsing exceptions.
 */
public class AgentMalformedMsgException extends AgentException
{

	public AgentMalformedMsgException()
	{
		super();
	}

	public AgentMalformedMsgException(String msg)
	{
		super(msg);
	}

}
