/*
 * Builds agent settings from a java.util.Properties file. It tries the path on the file system
 * first, then a classpath resource of the same name. Recognised keys are trimmed and copied into
 * the inherited fields, using the same key names as the plain-text loader. Open and load failures
 * are swallowed, so the result falls back to the AgentSettings defaults for anything not read.
 */
package com.aldero.agentcomm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway agent configuration parameters initialized from a properties file.
 * 
 * @see AgentSettings
 *
 */
public class AgentSettingsFromProperties extends AgentSettings {
	
	private static final Logger log = LoggerFactory.getLogger(AgentSettingsFromProperties.class.getName());
	
	
	public AgentSettingsFromProperties(String filename) {
		
		// All loading happens in the constructor, so the object is fully populated once it
		// returns.
		loadConfiguration(filename);
	}
	
	
	/* Private methods */

	private void loadConfiguration(String filename) {

		// This stays empty if neither source can be loaded, which leaves every field at its
		// default.
		Properties props = new Properties();
		
		InputStream is;
		// Any failure to open the file leaves the stream null, which selects the classpath
		// fallback below.
		try {
			is = new FileInputStream(new File(filename));
		} catch (Exception e) {
			is = null;
		}
		try {
			// Fall back to a classpath resource when the file cannot be opened
			if (is == null)
				is = getClass().getResourceAsStream(filename);
			// If the classpath resource is also absent, the stream is still null, the load fails,
			// and the catch below ignores it.
			props.load(is);
		} catch (Exception e) {
			// do nothing
		} finally {
			// The stream is closed whichever source opened it, and close errors are ignored.
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					// do nothing
				}
		}
		
		if (props.containsKey("server_ip")) {
			// trim removes surrounding whitespace from the value before it is stored.
			this.serverHost = props.getProperty("server_ip").trim();
		}
		if (props.containsKey("server_port")) {

			try {
				// An invalid number is logged in its raw, untrimmed form, and the previous value
				// is kept.
				this.serverPort = Integer.parseInt(props.getProperty("server_port").trim());
			} catch (NumberFormatException e) {
				log.debug("Invalid server_port={}", props.getProperty("server_port"));
			}
		}
		if (props.containsKey("use_secure_conn")) {
			
			String stSecure = props.getProperty("use_secure_conn").trim();
			// Only "yes", in any letter case, enables secure connections; other values leave the
			// field unchanged.
			if ("yes".equalsIgnoreCase(stSecure)) {
				this.useSecureConn = true;
			}
		}
		if (props.containsKey("sync_message_interval")) {

			try {
				this.syncMsgInterval = Integer.parseInt(props.getProperty("sync_message_interval").trim());
			} catch (NumberFormatException e) {
				log.debug("Invalid sync_message_interval={}", props.getProperty("sync_message_interval"));
			}
		}
		if (props.containsKey("sync_message_offset")) {

			try {
				// Negative offsets are stored here and reported as 0 by the inherited getter.
				this.syncMsgOffset = Integer.parseInt(props.getProperty("sync_message_offset").trim());
			} catch (NumberFormatException e) {
				log.debug("Invalid sync_message_offset={}", props.getProperty("sync_message_offset"));
			}
		}	
		if (props.containsKey("sync_message_backoff")) {

			try {
				this.syncMsgBackoff = Integer.parseInt(props.getProperty("sync_message_backoff").trim());
			} catch (NumberFormatException e) {
				log.debug("Invalid sync_message_backoff={}", props.getProperty("sync_message_backoff"));
			}
		}
		if (props.containsKey("activation_code")) {
			this.activationCode = props.getProperty("activation_code").trim();
		}
		if (props.containsKey("uaa_address")) {
			this.uaaUrl = props.getProperty("uaa_address").trim();
		}
		if (props.containsKey("uaa_user")) {
			this.uaaUser = props.getProperty("uaa_user").trim();
		}
		if (props.containsKey("uaa_password")) {
			this.uaaPass = props.getProperty("uaa_password").trim();
		}
	}
}
