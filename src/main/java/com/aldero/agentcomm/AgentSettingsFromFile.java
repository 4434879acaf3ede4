/*
 * Builds agent settings from a plain text file of key=value lines. Construction first reads the
 * file into a string map, then copies the recognised keys into the inherited fields. A missing
 * key, an unreadable file or an unparsable number leaves the default from AgentSettings in place,
 * and problems are only logged at debug level, so callers learn of bad input only when validate()
 * fails.
 */
package com.aldero.agentcomm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway agent configuration parameters initialized from a file.
 * 
 * @see AgentSettings
 *
 */
public class AgentSettingsFromFile extends AgentSettings {

	private static final Logger log = LoggerFactory.getLogger(AgentSettingsFromFile.class.getName());
	
	public AgentSettingsFromFile(String filename) {
		
		// Wraps the path in a File and delegates to the File constructor.
		this(new File(filename));
	}
	
	public AgentSettingsFromFile(File file) {
		
		// Loading must come before parsing; a missing file yields an empty map, so every field
		// keeps its default.
		Map<String, String> configuration = loadConfigMap(file);
		parseConfigMap(configuration);
	}
	
	
	/* Private methods */
	
	private void parseConfigMap(Map<String, String> configuration) {

		// Only keys present in the map overwrite fields, and the loader has already trimmed their
		// values.
		if (configuration.containsKey("server_ip")) {
			this.serverHost = configuration.get("server_ip");
		}
		if (configuration.containsKey("server_port")) {

			try {
				// A non-numeric value is logged and the previous value kept; e.g. "80x" leaves the
				// port at 0, so validate() then fails.
				this.serverPort = Integer.parseInt(configuration.get("server_port"));
			} catch (NumberFormatException e) {
				log.debug("Invalid server_port={}", configuration.get("server_port"));
			}
		}
		if (configuration.containsKey("use_secure_conn")) {
			
			String stSecure = configuration.get("use_secure_conn");
			// Only "yes", in any letter case, turns secure connections on; any other value leaves
			// the field as it was instead of forcing false.
			if ("yes".equalsIgnoreCase(stSecure)) {
				this.useSecureConn = true;
			}
		}
		if (configuration.containsKey("sync_message_interval")) {

			try {
				this.syncMsgInterval = Integer.parseInt(configuration.get("sync_message_interval"));
			} catch (NumberFormatException e) {
				log.debug("Invalid sync_message_interval={}", configuration.get("sync_message_interval"));
			}
		}	
		if (configuration.containsKey("sync_message_offset")) {

			try {
				// Negative numbers parse here and are stored; the inherited getter later reports
				// them as 0.
				this.syncMsgOffset = Integer.parseInt(configuration.get("sync_message_offset"));
			} catch (NumberFormatException e) {
				log.debug("Invalid sync_message_offset={}", configuration.get("sync_message_offset"));
			}
		}	
		if (configuration.containsKey("sync_message_backoff")) {

			try {
				this.syncMsgBackoff = Integer.parseInt(configuration.get("sync_message_backoff"));
			} catch (NumberFormatException e) {
				log.debug("Invalid sync_message_backoff={}", configuration.get("sync_message_backoff"));
			}
		}
		if (configuration.containsKey("activation_code")) {
			this.activationCode = configuration.get("activation_code");
		}
		if (configuration.containsKey("uaa_address")) {
			this.uaaUrl = configuration.get("uaa_address");
		}
		if (configuration.containsKey("uaa_user")) {
			this.uaaUser = configuration.get("uaa_user");
		}
		if (configuration.containsKey("uaa_password")) {
			this.uaaPass = configuration.get("uaa_password");
		}
	}
	
	/**
	 * Returns a map from trimmed parameter name to trimmed value. Comment lines and lines without
	 * '=' are skipped, and read errors are logged but not rethrown.
	 */
	private Map<String, String> loadConfigMap(File file) {

		log.debug("Loading settings from file {}", file.getAbsolutePath());
		Map<String, String> configuration = new HashMap<String, String>();
		
		FileReader fr = null;
		try {
			fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			try {
				// Reading continues only while the reader reports data ready to read.
				while (br.ready()) {
					
					String line = br.readLine();
					try {
						// Only a '#' in the first column marks a comment; e.g. " #a=1" is stored
						// under the key "#a".
						if (line.startsWith("#")) {
							continue;
						}
						
						// The line is split at the first '=' only, so "key=a=b" gives the value
						// "a=b".
						int sep = line.indexOf('=');
						if (sep == -1) {
							continue;
						}
						
						String param = line.substring(0, sep).trim();
						String value = line.substring(sep + 1).trim();
						
						log.trace("param='{}', value='{}'", param, value);
						// When a key appears more than once, the later line overwrites the earlier
						// one.
						configuration.put(param, value);
						
					} catch (Exception e) {
						// Any exception while handling one line, such as a null line from
						// readLine, skips that line instead of aborting the load.
						continue;
					}					
				}	
				
			} catch (IOException e) {
				log.debug("Cannot read file: {}", e.toString());
			} finally {

				if (br != null) {
					try {
						// Closing the BufferedReader also closes the FileReader it wraps.
						br.close();
					} catch (IOException e) {
						// do nothing
					}
				}						
			}
			
		} catch (FileNotFoundException e) {
			// A missing file is logged and the empty map is returned, so construction still
			// succeeds.
			log.debug("File not found: {}", e.toString());
		}
		
		return configuration;
	}
}
