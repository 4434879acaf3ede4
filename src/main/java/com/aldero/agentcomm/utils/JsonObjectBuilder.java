/*
 * A callback that fills a caller-supplied JSON object from one source object.
 */
package com.aldero.agentcomm.utils;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public interface JsonObjectBuilder {
	
	public void buildJsonObject(Object sourceObject, JSONObject jsonObj) throws JSONException;

}
