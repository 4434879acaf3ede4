package com.aldero.agentcomm.model;

/**
 * Received information for upgrading firmware according to the Agent
 * Communication specification.<br>
 * <br>
 * <i>(use this concept to hold details about received command of firmware upgrade)</i>
 */
public class FirmwareUpgradeInfo {
	private final int assignmentId;
	private final String module;
	private final String type;
	private final String url;
	private final int size;
	private final String signature;
	/**
	 * Size and signature are stored as given and are not checked here.
	 */
	public FirmwareUpgradeInfo(int id, String module, String type, String url,
			int size, String sig) {
		super();
		this.assignmentId = id;
		this.module = module;
		this.type = type;
		this.url = url;
		this.size = size;
		this.signature = sig;
	}
	public int getAssignmentId() {
		return assignmentId;
	}
	public String getModule() {
		return module;
	}
	public String getType() {
		return type;
	}
	public String getUrl() {
		return url;
	}
	public int getSize() {
		return size;
	}
	public String getSignature() {
		return signature;
	}
	@Override
	public String toString() {
		return String.format("FirmwareUpgradeInfo [assignmentId=%s, module=%s, type=%s, "
				+ "url=%s, size=%s, signature=%s]", assignmentId, module, type,
				url, size, signature);
	}
}
