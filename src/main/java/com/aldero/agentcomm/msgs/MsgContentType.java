/*
 * Maps each request body type to the HTTP Content-Type string that toString returns and AgentMsg
 * stores.
 */
package com.aldero.agentcomm.msgs;

public enum MsgContentType
{
    JSON_UTF8("application/json; charset=utf-8"),
    ZIP_UTF8("application/zip; charset=utf-8");

    private final String typeStr;

    private MsgContentType(String type) {
        typeStr = type;
    }

    @Override
    public String toString() {
        return typeStr;
    }
}
