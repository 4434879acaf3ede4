/*
 * Holds the gateway agent's connection, sync-timing, reachability, activation and token settings,
 * each with a default. Subclasses fill the protected fields directly while loading, and callers
 * read them back through the getters. The offset and backoff getters report any negative value as
 * 0. validate() checks the three mandatory values and throws AgentException on the first missing
 * or invalid one. toString() prints the settings but replaces the two secret values with a fixed
 * placeholder.
 */
package com.aldero.agentcomm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common configuration parameters for the Gateway agent.
 * Different configuration parameters holders can extend this class
 * and implement custom initialization mechanisms.
 * 
 * @see AgentSettingsFromFile
 *
 */
public class AgentSettings {

	private static final Logger log = LoggerFactory.getLogger(AgentSettings.class.getName());
	
	// Configurable parameters
	protected String serverHost = null;
	/**
	 * 0 is outside the range that validate() accepts, so a port must be configured before
	 * validation can pass.
	 */
	protected int serverPort = 0; 
	protected boolean useSecureConn = false;
	protected int syncMsgInterval = 30;						// seconds
	protected int syncMsgIntervalMargin = 1;	            // seconds
	/**
	 * -1 marks the value as unset; getSyncMsgOffset() reports it as 0.
	 */
	protected int syncMsgOffset = -1;						// seconds
	/**
	 * -1 marks the value as unset; getSyncMsgBackoff() reports it as 0.
	 */
	protected int syncMsgBackoff = -1;					    // seconds
	protected boolean onDemandReportingEnabled = false;     // do not report network reachability by default
	/**
	 * 0 means reachability reports never expire.
	 */
	protected long reachabilityExpirationTime = 0;			// seconds, default = no expiration time
	protected String activationCode = null;
	protected String uaaUrl;
	protected String uaaUser;
	protected String uaaPass;
	
	
	/* Getters */
	
	public String getServerHost() {

		return this.serverHost;
	}
	
	public int getServerPort() {

		return this.serverPort;
	}
	
	public boolean getUseSecureConn() {
		
		return this.useSecureConn;
	}
	
	public int getSyncMsgInterval() {

		return this.syncMsgInterval;
	}
	
	public int getSyncMsgIntervalMargin() {

		return this.syncMsgIntervalMargin;
	}
	
	public int getSyncMsgOffset() {

		// Any negative stored value, including the default -1, is clamped to 0, so callers never
		// see a negative offset; e.g. -1 gives 0 and 5 gives 5.
		return (this.syncMsgOffset < 0 ? 0 : this.syncMsgOffset);
	}
	
	public int getSyncMsgBackoff() {

		// Clamped the same way as the offset: -1 gives 0, and a positive value is returned as
		// stored.
		return (this.syncMsgBackoff < 0 ? 0 : this.syncMsgBackoff);
	}
	
	public boolean isOnDemandReportingEnabled() {
		
		return this.onDemandReportingEnabled;
	}
	
	public long getReachabilityExpirationTime() {
		
		return reachabilityExpirationTime;
	}
	
	public String getActivationCode() {
		
		return this.activationCode;
	}

	public String getUaaUrl() {
		return this.uaaUrl;
	}

	public String getUaaUser() {
		return this.uaaUser;
	}

	public String getUaaPass() {
		return this.uaaPass;
	}

	public boolean isUaaTokenSupportEnabled() {
		// Enabled only when all three values are non-null; an empty string still counts as set,
		// because only null is checked.
		return this.uaaUrl != null && this.uaaUser != null && this.uaaPass != null;
	}
	
	
	/* Setters */
	
	public void setServerHost(String host) {

		this.serverHost = host;
	}
	
	public void setServerPort(int port) {

		this.serverPort = port;
	}
	
	public void setUseSecureConn(boolean use) {

		this.useSecureConn = use;
	}
	
	public void setSyncMsgInterval(int interval) {

		this.syncMsgInterval = interval;
	}
	
	public void setSyncMsgIntervalMargin(int intervalMargin) {

		this.syncMsgIntervalMargin = intervalMargin;
	}
	
	public void setSyncMsgOffset(int offset) {

		// The raw value is stored with no range check; a negative value is kept here and only
		// clamped when it is read.
		this.syncMsgOffset = offset;
	}
	
	public void setSyncMsgBackoff(int backoff) {

		this.syncMsgBackoff = backoff;
	}
	
	public void enableOnDemandReporting() {
		
		this.onDemandReportingEnabled = true;
	}
	
	public void disableOnDemandReporting() {
		
		this.onDemandReportingEnabled = false;
	}
	
	public void setReachabilityExpirationTime(long expTime) {
		
		this.reachabilityExpirationTime = expTime;
	}
	
	public void setActivationCode(String code) {
		
		this.activationCode = code;
	}

	public void setUaaUrl(String uaaUrl) {
		this.uaaUrl = uaaUrl;
	}

	public void setUaaUser(String uaaUser) {
		this.uaaUser = uaaUser;
	}

	public void setUaaPass(String uaaPass) {
		this.uaaPass = uaaPass;
	}
	
	// Checks for existence of the mandatory parameters
	public boolean validate() throws AgentException {

		if (this.serverHost == null) {
			throw new AgentException("Server host address is not configured");
		}
		
		// The port must be in 1..65535; e.g. the default 0 or a value of 70000 is rejected with
		// the value in the message.
		if ((this.serverPort <= 0) || (this.serverPort > 65535)) {
			throw new AgentException("Invalid server port: " + this.serverPort);
		}
		
		if (this.activationCode == null) {
			throw new AgentException("Activation code is not configured");
		}
		
		return true;
	}
	
	
	/* Other methods */
	
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder(100);
		sb.append("AgentSettings [serverHost=");
		sb.append(this.serverHost);
		sb.append(", serverPort=");
		sb.append(this.serverPort);
		sb.append(", useSecureConn=");
		sb.append(this.useSecureConn);
		sb.append(", onDemandReportingEnabled=");
		sb.append(this.onDemandReportingEnabled);
		// The reporting mode decides which group is printed: on-demand mode shows only the
		// expiration time, otherwise the four sync timing values are shown.
		if (this.onDemandReportingEnabled) {
			sb.append(", reachabilityExpirationTime=");
			sb.append(this.reachabilityExpirationTime);			
		} else {
			sb.append(", syncMsgInterval=");
			sb.append(this.syncMsgInterval);
			sb.append(", syncMsgIntervalMargin=");
			sb.append(this.syncMsgIntervalMargin);
			sb.append(", syncMsgOffset=");
			sb.append(this.syncMsgOffset);
			sb.append(", syncMsgBackoff=");
			sb.append(this.syncMsgBackoff);
		}
		sb.append(", activationCode=");
		// The activation code is never printed, so logging this object does not expose it.
		sb.append("HIDDEN");
		sb.append(", uaaUrl=");
		sb.append(this.uaaUrl);
		sb.append(", uaaUser=");
		sb.append(this.uaaUser);
		sb.append(", uaaPass=");
		// The password is likewise replaced by the placeholder, while the URL and user are printed
		// as they are.
		sb.append("HIDDEN");
		sb.append("]");
		return sb.toString();
	}
}
