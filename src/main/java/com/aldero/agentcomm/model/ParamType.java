package com.aldero.agentcomm.model;

/**
 * {@link Param} type in {@link ConfigParam} or {@link StatParam} in the
 * Agent Communication specification.
 */
public enum ParamType {
	/**
	 * STRING, BOOLEAN and LIST parameters are config-only, since StatParam has constructors for
	 * numeric types only.
	 */
	STRING, BOOLEAN, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, LIST
}
