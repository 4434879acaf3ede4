package com.aldero.agentcomm.model;

/**
 * Value of upgrade status in {@link UpgradeStatusInfo}.<br>
 * <br>
 * <i>(use this concept to map {@link String} into the {@link UpgradeStatus}
 * and translate this type back repeatedly to the <code>String</code>
 * representation)</i>
 */
public enum UpgradeStatus {
	NONE("none"),
	IN_PROGRESS("in_progress"),
	OK("ok"),
	ERROR("error");
	
	private String name;
	
	UpgradeStatus(String name) {
		this.name = name;
	}
	
	/**
	 * Matches the exact lower-case text form, like "in_progress". An unknown name or null throws
	 * IllegalArgumentException, and a null name gives no message.
	 */
	public static UpgradeStatus getByName(String name) {
		for (UpgradeStatus v : UpgradeStatus.values()) {
			if (v.name.equals(name))
				return v;
		}
		throw new IllegalArgumentException();
	}
	
	@Override
	public String toString() {
		return name;
	}
}
