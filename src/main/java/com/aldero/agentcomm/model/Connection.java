/*
 * Immutable link from a source to a destination, carrying a list of connection attributes.
 */
package com.aldero.agentcomm.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Connection in the agent data model.
 */
public class Connection {
	private final String src;
	private final String dest;
	private final List<ConnectionAttr> attrs;
	
	public Connection(String src, String dest) {
		// Gives each connection its own empty, mutable list; getAttrs hands out that same list, so
		// attributes added by a caller stay with the connection.
		this(src, dest, new LinkedList<ConnectionAttr>());
	}
	
	public Connection(String src, String dest, List<ConnectionAttr> attrs) {
		this.src = src;
		this.dest = dest;
		this.attrs = attrs;
	}

	public String getSrc() {
		return src;
	}

	public String getDest() {
		return dest;
	}

	public List<ConnectionAttr> getAttrs() {
		return attrs;
	}

	@Override
	public String toString() {
		return "Connection: src=" + src + ", dest=" + dest + ", attrs=" + attrs;
	}
}
