/*
 * Stand-in for org.json.me.JSONException of the JSON library for Java ME, which is not served by
 * any registry. Unchecked, like the org.json exception it carries over.
 */
package org.json.me;

public class JSONException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }
}
