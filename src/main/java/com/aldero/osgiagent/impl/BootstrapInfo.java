/*
 * Parses a Base64-encoded JSON bootstrap document into a holder of device identity, server
 * endpoint and activation settings. create() is the only way to build an instance. Required fields
 * are read with getters that throw JSONException when a field is missing; optional fields fall
 * back to defaults. toString() prints every field except the activation code, which it masks.
 */
package com.aldero.osgiagent.impl;

import org.apache.commons.codec.binary.Base64;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootstrapInfo {
	private static final Logger log = LoggerFactory.getLogger(BootstrapInfo.class);
	
	private String asdid;
	private String did;
	private String host;
	private int port;
	private boolean useSsl;
	private String activationCode;
	private int syncMsgIntl;
	private int deviceModelId;
	private int deviceModelVer;
	
	private BootstrapInfo() {
	}
	
	public static BootstrapInfo create(String base64Str) throws JSONException {
		BootstrapInfo info = new BootstrapInfo();
		
		// The decoded bytes become a String in the platform default charset.
		String decodedStr = new String(Base64.decodeBase64(base64Str));
		JSONObject mainJson = new JSONObject(decodedStr);
		// The nested "server" object is required and supplies host and port.
		JSONObject server = mainJson.getJSONObject("server");
		
		// asdid is optional and stays null when absent.
		info.asdid = mainJson.optString("asdid", null);
		info.did = mainJson.getString("did");
		info.host = server.getString("host");
		info.port = server.getInt("port");
		info.useSsl = mainJson.getBoolean("use_ssl");
		info.activationCode = mainJson.getString("activation_code");
		
		// The sync interval defaults to 30 when the key is absent.
		info.syncMsgIntl = mainJson.optInt("sync_msg_interval", 30);
		
		String deviceModelIdStr = mainJson.optString("device_model_id", null);
		String deviceModelVerStr = mainJson.optString("device_model_version", null);
		
		if (deviceModelIdStr != null) {
			try {
				// Parsing as a hex long and then casting lets values up to FFFFFFFF fit; for
				// example "FFFFFFFF" parses to 4294967295 and casts to -1. Invalid text is logged
				// and yields 0. An absent key also leaves 0.
				info.deviceModelId = (int) Long.parseLong(deviceModelIdStr, 16);
			} catch (NumberFormatException e) {
				log.error("Invalid value of device_model_id ({}): {}", deviceModelIdStr, e.getMessage());
				info.deviceModelId = 0;
			}
		}
		
		if (deviceModelVerStr != null) {
			try {
				// Same hex parse and fallback as the model id.
				info.deviceModelVer = (int) Long.parseLong(deviceModelVerStr, 16);
			} catch (NumberFormatException e) {
				log.error("Invalid value of device_model_version ({}): {}", deviceModelVerStr, e.getMessage());
				info.deviceModelVer = 0;
			}
		}
		
		return info;
	}

	public String getDid() {
		return did;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isUseSsl() {
		return useSsl;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public int getDeviceModelId() {
		return deviceModelId;
	}

	@Override
	public String toString() {
		return String.format(
				"BootstrapInfo [asdid=%s, did=%s, host=%s, port=%s, useSsl=%s, activationCode=<HIDDEN>, syncMsgIntl=%s, deviceModelId=0x%08x, deviceModelVer=0x%08x]",
				asdid, did, host, port, useSsl, syncMsgIntl, deviceModelId, deviceModelVer);
	}
}
