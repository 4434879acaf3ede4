/*
 * Stand-in for org.json.me.JSONObject of the JSON library for Java ME (not served): hands on to
 * org.json. Enums are written with toString(), decimals read back as Double, nested values come
 * back as org.json.me types, and getString gives the text of any value.
 */
package org.json.me;

public class JSONObject {
    final org.json.JSONObject json;

    public JSONObject() {
        json = new org.json.JSONObject();
    }

    public JSONObject(String text) {
        this(new JSONTokener(text));
    }

    public JSONObject(JSONTokener tokener) {
        try {
            json = new org.json.JSONObject(tokener.text);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    /** Converts a value for org.json: wrappers are unwrapped and enums are written as their text. */
    static Object toJson(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).json;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).json;
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    /** Converts a value read from org.json: nested values are wrapped and decimals become Double. */
    static Object fromJson(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).doubleValue();
        }
        return value;
    }

    public JSONObject put(String key, Object value) {
        try {
            json.put(key, toJson(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return this;
    }

    public JSONObject put(String key, boolean value) {
        return put(key, Boolean.valueOf(value));
    }

    public JSONObject put(String key, int value) {
        return put(key, Integer.valueOf(value));
    }

    public Object get(String key) {
        try {
            return fromJson(json.get(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public String getString(String key) {
        return get(key).toString();
    }

    public int getInt(String key) {
        try {
            return json.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public boolean getBoolean(String key) {
        try {
            return json.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONObject[" + key + "] is not a JSONObject");
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("JSONObject[" + key + "] is not a JSONArray");
    }

    public String optString(String key, String defaultValue) {
        return json.has(key) && !json.isNull(key) ? getString(key) : defaultValue;
    }

    public int optInt(String key) {
        return json.optInt(key);
    }

    public int optInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public long optLong(String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
