/*
 * Configuration parameter built on Param, with one constructor per accepted value type: String,
 * Boolean, the boxed numeric types and ListParam. Each type comes in two forms, one that passes a
 * forced flag to Param and one that leaves it to Param's two-argument constructor.
 */
package com.aldero.agentcomm.model;

public class ConfigParam extends Param {

	public ConfigParam(String id, String value) {
		super(id, value);
	}

	public ConfigParam(String id, Boolean value) {
		super(id, value);
	}

	public ConfigParam(String id, Byte value) {
		super(id, value);
	}

	public ConfigParam(String id, Short value) {
		super(id, value);
	}

	public ConfigParam(String id, Integer value) {
		super(id, value);
	}

	public ConfigParam(String id, Long value) {
		super(id, value);
	}

	public ConfigParam(String id, Float value) {
		super(id, value);
	}

	public ConfigParam(String id, Double value) {
		super(id, value);
	}

	public ConfigParam(String id, ListParam value) {
		super(id, value);
	}
	
	/**
	 * From here on each constructor mirrors one above but passes the forced flag through to Param.
	 */
	public ConfigParam(String id, String value, boolean forced) {
		super(id, value, forced);
	}

	public ConfigParam(String id, Boolean value, boolean forced) {
		super(id, value, forced);
	}

	public ConfigParam(String id, Byte value, boolean forced) {
		super(id, value, forced);
	}

	public ConfigParam(String id, Short value, boolean forced) {
		super(id, value, forced);
	}

	public ConfigParam(String id, Integer value, boolean forced) {
		super(id, value, forced);
	}

	public ConfigParam(String id, Long value, boolean forced) {
		super(id, value, forced);
	}

	public ConfigParam(String id, Float value, boolean forced) {
		super(id, value, forced);
	}

	public ConfigParam(String id, Double value, boolean forced) {
		super(id, value, forced);
	}

	public ConfigParam(String id, ListParam value, boolean forced) {
		super(id, value, forced);
	}
	
	@Override
	public String toString() {
		// Only a set flag adds ", forced" before the closing bracket; an unforced parameter prints
		// without it.
		String forcedStr = forced ? ", forced" : "";
		return "ConfigParam [id=" + id + ", type=" + type + ", value=" + value + forcedStr + "]";
	}
}
