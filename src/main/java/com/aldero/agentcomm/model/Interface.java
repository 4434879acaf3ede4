package com.aldero.agentcomm.model;

/**
 * Network interface of a device in the agent data model.
 */
public class Interface {
	private final String name;
	private final String address;

	/**
	 * Nothing is checked; either field may be null and then prints as "null".
	 */
	public Interface(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return "Interface [name=" + name + ", address=" + address + "]";
	}
}
