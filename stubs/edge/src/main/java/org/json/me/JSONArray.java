/*
 * Stand-in for org.json.me.JSONArray of the JSON library for Java ME (not served): hands on to
 * org.json, converting values as JSONObject does.
 */
package org.json.me;

public class JSONArray {
    final org.json.JSONArray json;

    public JSONArray() {
        json = new org.json.JSONArray();
    }

    public JSONArray(String text) {
        try {
            json = new org.json.JSONArray(text);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public JSONArray put(Object value) {
        json.put(JSONObject.toJson(value));
        return this;
    }

    public JSONArray put(int value) {
        json.put(value);
        return this;
    }

    public JSONArray put(long value) {
        json.put(value);
        return this;
    }

    public Object get(int index) {
        try {
            return JSONObject.fromJson(json.get(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public String getString(int index) {
        return get(index).toString();
    }

    public JSONObject getJSONObject(int index) {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject");
    }

    public int length() {
        return json.length();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
