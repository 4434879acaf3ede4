/*
 * Task error kinds whose toString returns the lowercase label given to each constant, not the
 * constant name.
 */
package com.aldero.agent.tasks;

public enum TaskErrorType
{
	UNSUPPORTED("unsupported"), MALFORMED("malformed"), ILLEGAL("illegal");

	private String name;

	private TaskErrorType(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
