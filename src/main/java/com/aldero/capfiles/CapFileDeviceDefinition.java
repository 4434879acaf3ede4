/*
 * Holds one device type's definition: its type, its interface version and its parameter
 * definitions, with lookups of a parameter by either of two ids, each given as an int or a string.
 * Each lookup scans the collection in iteration order and returns the first match. When none
 * matches it throws CapFileParameterNotFoundException instead of returning null. printInfo writes
 * the whole definition to the trace log.
 */
package com.aldero.capfiles;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CapFileDeviceDefinition
{
    /**
     * The logger takes CapFile's name, so this class's output appears under that logger.
     */
    private static Logger log = LoggerFactory.getLogger(CapFile.class
            .getName());
    
    private final AirSyncDeviceType deviceType;
    private final int interfaceVersion;

    private final Collection<CapFileParameterDefinition> parameters;

   

    /**
     *
     * @param devType an airsync device type
     * @param ifaceVer interface version
     * @param params collection of parameter definitions
     */
    public CapFileDeviceDefinition(AirSyncDeviceType devType, int ifaceVer,
                                   Collection<CapFileParameterDefinition> params)
    {
        // A null collection becomes an empty immutable list, so lookups and printInfo can iterate
        // without null checks; every lookup on it then throws not-found. Any other collection is
        // stored as the same reference.
        if (params == null)
            params = Collections.emptyList();
        
        this.deviceType = devType;
        this.interfaceVersion = ifaceVer;
        this.parameters = params;
    }

    public AirSyncDeviceType getDeviceType() {
        return this.deviceType;
    }
    
    public int getInterfaceVersion() {
        return this.interfaceVersion;
    }
    
    public Collection<CapFileParameterDefinition> getParameters()
    {
        return this.parameters;
    }

    public CapFileParameterDefinition getParameterDefByAsId(int id) throws CapFileParameterNotFoundException
    {
        // The int overloads compare with ==, while the string overloads call equals on each
        // parameter's string form of the id.
        for (CapFileParameterDefinition p : getParameters()) {
            if (p.getAsId() == id)
                return p;
        }
        throw new CapFileParameterNotFoundException("id=" + id);
    }

    public CapFileParameterDefinition getParameterDefByAsId(String id) throws CapFileParameterNotFoundException
    {
        for (CapFileParameterDefinition p : getParameters()) {
            if (p.getAsIdStr().equals(id))
                return p;
        }
        throw new CapFileParameterNotFoundException("id=" + id);
    }

    public CapFileParameterDefinition getParameterDefByGeId(int id) throws CapFileParameterNotFoundException
    {
        for (CapFileParameterDefinition p : getParameters()) {
            if (p.getGeId() == id)
                return p;
        }
        throw new CapFileParameterNotFoundException("id=" + id);
    }

    public CapFileParameterDefinition getParameterDefByGeId(String id) throws CapFileParameterNotFoundException
    {
        for (CapFileParameterDefinition p : getParameters()) {
            if (p.getGeIdStr().equals(id))
                return p;
        }
        throw new CapFileParameterNotFoundException("id=" + id);
    }

    public void printInfo() {
        // The guard skips building the hex string and walking the parameters when trace logging is
        // off.
        if (log.isTraceEnabled())
        {
            // The interface version is shown in hex, so 258 prints as 0x102.
            log.trace("## {}: deviceType={}, interfaceVersion=0x{}",
                        toString(), deviceType, Integer.toHexString(getInterfaceVersion()));
            log.trace("## {} parameters [{}]:",
                          toString(), parameters.size());
            for (CapFileParameterDefinition p : parameters)
                log.trace("  > {}", p.getInfo());
        }
    }
}
