package com.aldero.agentcomm.model;

import java.util.Objects;

/**
 * Attribute of a {@link Connection}: a name and a value, equal by both.
 */
public class ConnectionAttr {
	private final String name;
	private final Object value;

	public ConnectionAttr(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ConnectionAttr))
			return false;
		ConnectionAttr other = (ConnectionAttr) obj;
		// Either field may be null, and two nulls match. The value's own equals decides, so array
		// values compare by identity, not content.
		return Objects.equals(name, other.name) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value);
	}

	@Override
	public String toString() {
		return "ConnectionAttr [name=" + name + ", value=" + value + "]";
	}
}
