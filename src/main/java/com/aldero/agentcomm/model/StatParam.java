/*
 * Statistic parameter built on Param; unlike ConfigParam it accepts only the boxed numeric types,
 * from Byte to Double, and has no forced variant.
 */
package com.aldero.agentcomm.model;

public class StatParam extends Param {

	public StatParam(String id, Byte value) {
		super(id, value);
	}

	public StatParam(String id, Short value) {
		super(id, value);
	}

	public StatParam(String id, Integer value) {
		super(id, value);
	}

	public StatParam(String id, Long value) {
		super(id, value);
	}

	public StatParam(String id, Float value) {
		super(id, value);
	}

	public StatParam(String id, Double value) {
		super(id, value);
	}

	@Override
	public String toString() {
		return "StatParam [id=" + id + ", type=" + type + ", value=" + value + "]";
	}
}
