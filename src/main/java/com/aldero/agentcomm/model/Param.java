package com.aldero.agentcomm.model;

import java.util.Objects;

/**
 * Parameter in the agent data model: an id and a typed value, optionally forced. The type follows
 * from the constructor used; the value is kept as given.
 */
public abstract class Param {
	final String id;
	final ParamType type;
	final Object value;
	final boolean forced;

	/**
	 * All constructors end here; the overload the subclass picks fixes the type, so even a null
	 * value gets one, e.g. (Integer) null gives INTEGER.
	 */
	private Param(String id, ParamType type, Object value, boolean forced) {
		this.id = id;
		this.type = type;
		this.value = value;
		this.forced = forced;
	}

	/**
	 * Overloads without forced set it to false.
	 */
	protected Param(String id, String value) {
		this(id, ParamType.STRING, value, false);
	}

	protected Param(String id, String value, boolean forced) {
		this(id, ParamType.STRING, value, forced);
	}

	protected Param(String id, Boolean value) {
		this(id, ParamType.BOOLEAN, value, false);
	}

	protected Param(String id, Boolean value, boolean forced) {
		this(id, ParamType.BOOLEAN, value, forced);
	}

	protected Param(String id, Byte value) {
		this(id, ParamType.BYTE, value, false);
	}

	protected Param(String id, Byte value, boolean forced) {
		this(id, ParamType.BYTE, value, forced);
	}

	protected Param(String id, Short value) {
		this(id, ParamType.SHORT, value, false);
	}

	protected Param(String id, Short value, boolean forced) {
		this(id, ParamType.SHORT, value, forced);
	}

	protected Param(String id, Integer value) {
		this(id, ParamType.INTEGER, value, false);
	}

	protected Param(String id, Integer value, boolean forced) {
		this(id, ParamType.INTEGER, value, forced);
	}

	protected Param(String id, Long value) {
		this(id, ParamType.LONG, value, false);
	}

	protected Param(String id, Long value, boolean forced) {
		this(id, ParamType.LONG, value, forced);
	}

	protected Param(String id, Float value) {
		this(id, ParamType.FLOAT, value, false);
	}

	protected Param(String id, Float value, boolean forced) {
		this(id, ParamType.FLOAT, value, forced);
	}

	protected Param(String id, Double value) {
		this(id, ParamType.DOUBLE, value, false);
	}

	protected Param(String id, Double value, boolean forced) {
		this(id, ParamType.DOUBLE, value, forced);
	}

	protected Param(String id, ListParam value) {
		this(id, ParamType.LIST, value, false);
	}

	protected Param(String id, ListParam value, boolean forced) {
		this(id, ParamType.LIST, value, forced);
	}

	public String getId() {
		return id;
	}

	public Object getValue() {
		return value;
	}

	public boolean isForced() {
		return forced;
	}

	/**
	 * @return True if all obligatory fields has any value.
	 */
	public boolean isValid() {
		// Type needs no check, as every constructor sets it; forced has no unset state.
		return id != null && value != null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass, not instanceof: instances of two different subclasses never match, even with
		// the same fields, which keeps equals symmetric.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Param other = (Param) obj;
		// Type is compared as well: with null values, a STRING and an INTEGER parameter of the
		// same id still differ.
		return Objects.equals(id, other.id) && type == other.type && Objects.equals(value, other.value)
				&& forced == other.forced;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, type, value, forced);
	}
}
