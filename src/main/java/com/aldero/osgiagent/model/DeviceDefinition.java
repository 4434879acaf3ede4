package com.aldero.osgiagent.model;

import java.util.List;

/**
 * The parameters a device model offers at one interface version.
 */
public class DeviceDefinition {
    public final int modelId;
    public final int interfaceVersion;
    public final List<ParameterDefinition> parameters;

    public DeviceDefinition(int modelId, int interfaceVersion, List<ParameterDefinition> parameters) {
        this.modelId = modelId;
        this.interfaceVersion = interfaceVersion;
        // The list is kept as given, not copied.
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        // Prints the model id as 8 hex digits, e.g. 0x0000002A for 42, and only the parameter
        // count.
        return String.format("DeviceDefinition [modelId=0x%08X, interfaceVersion=%s, parameters=%s]",
                modelId, interfaceVersion, parameters.size());
    }
}
