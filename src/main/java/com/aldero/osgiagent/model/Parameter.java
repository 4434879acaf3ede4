package com.aldero.osgiagent.model;

/**
 * A parameter value of a device, keyed by its OSGi id. The value's box type follows the
 * parameter's {@link ParameterDefinition.Type}.
 */
public class Parameter {
    private final int id;
    private final Object value;

    /**
     * Private, so the typed factories are the only way in and the value's box type matches the one
     * chosen; a null value is accepted.
     */
    private Parameter(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    /**
     * One factory per ParameterDefinition.Type; the id is not checked against any definition here.
     */
    public static Parameter makeBoolean(int id, Boolean value) {
        return new Parameter(id, value);
    }

    public static Parameter makeString(int id, String value) {
        return new Parameter(id, value);
    }

    public static Parameter makeByte(int id, Byte value) {
        return new Parameter(id, value);
    }

    public static Parameter makeShort(int id, Short value) {
        return new Parameter(id, value);
    }

    public static Parameter makeInteger(int id, Integer value) {
        return new Parameter(id, value);
    }

    public static Parameter makeLong(int id, Long value) {
        return new Parameter(id, value);
    }

    public static Parameter makeFloat(int id, Float value) {
        return new Parameter(id, value);
    }

    public static Parameter makeDouble(int id, Double value) {
        return new Parameter(id, value);
    }

    public int getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Parameter [id=" + id + ", value=" + value + "]";
    }
}
