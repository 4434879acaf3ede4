/*
 * Converts a list into a JSON array with one object per element, letting a JsonObjectBuilder
 * callback fill each object.
 */
package com.aldero.agentcomm.utils;

import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtil {

	private static final Logger log = LoggerFactory.getLogger(JsonUtil.class.getName());

	
	public static JSONArray buildJsonArray(List<? extends Object> list, JsonObjectBuilder builder) {
		JSONArray array = new JSONArray();
			
		// A null list yields an empty array, not null.
		if (list != null) {
			for (Object o : list) {
				JSONObject obj = new JSONObject();
				// An element whose builder throws JSONException is left out and logged only at
				// debug level, so the array can be shorter than the list.
				try {
					builder.buildJsonObject(o, obj);
					array.put(obj);
				} catch (JSONException e) {
					//ignore this object
					log.debug("Ignoring: {}", e.toString());
				}
			}
		}
		return array;
	}
	
	
}
