package com.aldero.agentcomm.model;

/**
 * Information about currently used firmware according to the agent
 * data model.<br>
 * <br>
 * <i>(use this concept to inform about firmware used within some module)</i>
 */
public class FirmwareInfo {
	private final FirmwareType type;
	private final String module;
	private final String version;
	
	public FirmwareInfo(FirmwareType type, String module, String version) {
		this.type = type;
		this.module = module;
		this.version = version;
	}

	public FirmwareType getType() {
		return type;
	}

	public String getModule() {
		return module;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * type is not checked for null, so toString throws for a FirmwareInfo built without a type.
	 */
	@Override
	public String toString() {
		return "FirmwareInfo [type=" + type.toString() + ", module=" + module + ", version=" + version + "]";
	}
}
