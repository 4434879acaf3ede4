package com.aldero.osgiagent.model;

/**
 * One parameter of a device: its OSGi id, name, value type and whether it may be set.
 */
public class ParameterDefinition {

    /**
     * The value types a {@link Parameter} can hold.
     */
    public enum Type {
        /**
         * DefinedParameter imports these statically, so a new constant here is visible by bare
         * name there.
         */
        BOOLEAN, STRING, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE
    }

    public final int id;
    public final String name;
    public final Type type;
    public final boolean readonly;

    public ParameterDefinition(int id, String name, Type type, boolean readonly) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.readonly = readonly;
    }

    @Override
    public String toString() {
        // E.g. "LED_STATE(1004, INT)" or, when read-only, "WIFI_SSID(1001, STRING, ro)".
        return String.format("%s(%s, %s%s)", name, id, type, readonly ? ", ro" : "");
    }
}
