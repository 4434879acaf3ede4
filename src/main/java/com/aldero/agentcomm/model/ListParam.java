package com.aldero.agentcomm.model;

import org.json.me.JSONArray;

/**
 * List value of a {@link ConfigParam}: a JSON array, e.g. a table of rows. Its text form is the
 * JSON text of the array, and two lists are equal when that text is.
 */
public class ListParam {
	private final JSONArray array;

	public ListParam(JSONArray array) {
		// The array is kept, not copied: changing it later changes equality and hash.
		this.array = array;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ListParam && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// A null array makes toString, and so equals and hashCode, throw.
		return array.toString();
	}
}
