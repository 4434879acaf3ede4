/*
 * Stand-in for org.json.me.JSONTokener of the JSON library for Java ME (not served): holds the text
 * that a JSONObject is parsed from.
 */
package org.json.me;

public class JSONTokener {
    final String text;

    public JSONTokener(String text) {
        this.text = text;
    }
}
