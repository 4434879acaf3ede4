/*
 * Assigns each alarm constant a fixed string id, set by the constructor and returned unchanged by
 * getId.
 */
package com.aldero.capfiles;

public enum CapFileAlarmDefinition
{
	GE_PREDIX_WIFI_ROUTER_CPU_USAGE("20"),
    GE_PREDIX_WIFI_ROUTER_MEMORY_USAGE("21"),
    GE_PREDIX_WIFI_ROUTER_DISK_USAGE("22");

    private final String id;

    private CapFileAlarmDefinition(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
