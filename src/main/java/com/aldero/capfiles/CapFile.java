/*
 * Holds the fixed set of capability files (capfiles), one enum constant per supported device model
 * and interface version. Each constant wraps a CapFileDeviceDefinition that gives the device type,
 * the interface version and an ordered parameter list. When the class loads, a static block
 * derives two views of each definition: a DeviceDefinition for the OSGI API and a map from AirSync
 * parameter id to AmpParamType. getCapFile finds a constant by model id and interface version.
 * Most of the other instance methods pass straight through to the wrapped definition.
 */
package com.aldero.capfiles;

import com.aldero.agentcomm.model.ParamType;
import com.aldero.osgiagent.model.DeviceDefinition;
import com.aldero.osgiagent.model.ParameterDefinition;
import com.aldero.protocol.amp.AmpParamType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This enum contains aggregated list of all capfiles the runtime library supports.
 * It also contains {@link DeviceDefinition} which is used by the OSGI
 * interface of the agent.
 */
public enum CapFile {

	/**
	 * Interface version 14 for the router device type. The order of this list is the order of the
	 * OSGI parameter list built for it, minus any parameter whose type has no OSGI equivalent.
	 */
	GE_PREDIX_WIFI_ROUTER(new CapFileDeviceDefinition(AirSyncDeviceType.GE_PREDIX_WIFI_ROUTER, 14, Arrays.asList(
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_JRE_VERSION,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_JRE_VENDOR,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_OS_ARCH,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_OS_NAME,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_OS_VERSION,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_HOSTNAME,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_DISTRIB_ID,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_DISTRIB_RELEASE,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_DISTRIB_CODENAME,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_DISTRIB_DESCRIPTION,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_NWK_IFACES_LIST,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_AGENT_VERSION_STRING,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_AGENT_SYNC_STATUS_INTERVAL,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_OSGI_CONTAINER_NAME,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_OSGI_CONTAINER_VERSION,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_OSGI_BUNDLE_LIST,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_DEVICES_LIST,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_FIRMWARES_LIST,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_JRE_MEM_USAGE,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_JRE_UPTIME,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_SYSTEM_MEM_USAGE,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_SYSTEM_UPTIME,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_SYSTEM_CPU_USAGE,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_SYSTEM_DISK_USAGE,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_RX_BIT_RATE,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_RX_PACKETS_RATE,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_RX_ERRORS_RATE,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_TX_BIT_RATE,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_TX_PACKETS_RATE,
		CapFileParameterDefinition.GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_TX_ERRORS_RATE))),

	/**
	 * Interface version 1 of the WiFi-and-AOS sensor board. Lookup matches both the device type's
	 * model id and this version.
	 */
	SENSOR_X_WIFI_AND_AOS_V1(new CapFileDeviceDefinition(AirSyncDeviceType.SENSOR_X_WIFI_AND_AOS, 1, Arrays.asList(
		CapFileParameterDefinition.SENSOR_X_DEVICE_ID,
		CapFileParameterDefinition.SENSOR_X_SERIAL_NO,
		CapFileParameterDefinition.SENSOR_X_WIFI_DRIVER_VER,
		CapFileParameterDefinition.SENSOR_X_WIFI_CHIP_ID,
		CapFileParameterDefinition.SENSOR_X_WIFI_CHIP_FIRMWARE_VER,
		CapFileParameterDefinition.SENSOR_X_WIFI_IP_ADDRESS,
		CapFileParameterDefinition.SENSOR_X_WIFI_SSID,
		CapFileParameterDefinition.SENSOR_X_WIFI_AUTH_MODE,
		CapFileParameterDefinition.SENSOR_X_LED_STATE,
		CapFileParameterDefinition.SENSOR_X_ACTIVE_FIRMWARE,
		CapFileParameterDefinition.SENSOR_X_REPORTING_INTERVAL,
		CapFileParameterDefinition.SENSOR_X_AGENT_VERSION,
		CapFileParameterDefinition.SENSOR_X_KEY_STATE,
		CapFileParameterDefinition.SENSOR_X_TEMPERATURE,
		CapFileParameterDefinition.SENSOR_X_RSSI,
		CapFileParameterDefinition.SENSOR_X_LIGHT_SENSOR,
		CapFileParameterDefinition.SENSOR_X_BNO055_ROL,
		CapFileParameterDefinition.SENSOR_X_BNO055_PITCH,
		CapFileParameterDefinition.SENSOR_X_BNO055_HEADING))),

	/**
	 * This constant and the next both use interface version 2, so getCapFile can tell them apart
	 * only by the model ids of their device types.
	 */
	SENSOR_X_MESH_AND_AOS_V2(new CapFileDeviceDefinition(AirSyncDeviceType.SENSOR_X_MESH_AND_AOS, 2, Arrays.asList(
		CapFileParameterDefinition.SENSOR_X_BOARD_ID,
		CapFileParameterDefinition.SENSOR_X_SERIAL_NO,
		CapFileParameterDefinition.SENSOR_X_SHORT_ADDRESS,
		CapFileParameterDefinition.SENSOR_X_LED_STATE,
		CapFileParameterDefinition.SENSOR_X_REPORTING_INTERVAL,
		CapFileParameterDefinition.SENSOR_X_AGENT_VERSION,
		CapFileParameterDefinition.SENSOR_X_KEY_STATE,
		CapFileParameterDefinition.SENSOR_X_BNO055_ROL,
		CapFileParameterDefinition.SENSOR_X_BNO055_PITCH,
		CapFileParameterDefinition.SENSOR_X_BNO055_HEADING))),
		
	/**
	 * Same version as the mesh-and-AOS constant above, with the WiFi parameters added and the
	 * BNO055 orientation parameters left out.
	 */
	SENSOR_X_MESH_AND_WIFI_V2(new CapFileDeviceDefinition(AirSyncDeviceType.SENSOR_X_MESH_AND_WIFI, 2, Arrays.asList(
		CapFileParameterDefinition.SENSOR_X_BOARD_ID,
		CapFileParameterDefinition.SENSOR_X_SERIAL_NO,
		CapFileParameterDefinition.SENSOR_X_SHORT_ADDRESS,
		CapFileParameterDefinition.SENSOR_X_WIFI_DRIVER_VER,
		CapFileParameterDefinition.SENSOR_X_WIFI_CHIP_ID,
		CapFileParameterDefinition.SENSOR_X_WIFI_CHIP_FIRMWARE_VER,
		CapFileParameterDefinition.SENSOR_X_WIFI_IP_ADDRESS,
		CapFileParameterDefinition.SENSOR_X_WIFI_SSID,
		CapFileParameterDefinition.SENSOR_X_WIFI_AUTH_MODE,
		CapFileParameterDefinition.SENSOR_X_LED_STATE,
		CapFileParameterDefinition.SENSOR_X_REPORTING_INTERVAL,
		CapFileParameterDefinition.SENSOR_X_AGENT_VERSION,
		CapFileParameterDefinition.SENSOR_X_KEY_STATE,
		CapFileParameterDefinition.SENSOR_X_RSSI))),

	/**
	 * The first of three constants for the same device type (versions 5, 7 and 9). Only the
	 * interface version passed to getCapFile decides which parameter list applies.
	 */
	SAM_R21_XPRO_GENERIC_SENSOR_V5(new CapFileDeviceDefinition(AirSyncDeviceType.SAM_R21_XPRO_GENERIC_SENSOR, 5, Arrays.asList(
        CapFileParameterDefinition.SAM_R21_DEVICE_ID,
        CapFileParameterDefinition.SAM_R21_SERIAL_NO,
        CapFileParameterDefinition.SAM_R21_LED_STATE,
        CapFileParameterDefinition.SAM_R21_REPORTING_INTERVAL,
        CapFileParameterDefinition.SAM_R21_AGENT_VERSION,
        CapFileParameterDefinition.SAM_R21_RF_CHANNEL,
        CapFileParameterDefinition.SAM_R21_KEY_STATE,
        CapFileParameterDefinition.SAM_R21_TEMPERATURE,
        CapFileParameterDefinition.SAM_R21_RSSI,
        CapFileParameterDefinition.SAM_R21_BNO055_ROL,
        CapFileParameterDefinition.SAM_R21_BNO055_PITCH,
        CapFileParameterDefinition.SAM_R21_BNO055_HEADING))),

	/**
	 * Version 7 keeps the twelve version 5 parameters in the same order and appends illuminance
	 * plus the accelerometer, magnetometer and gyroscope axes.
	 */
	SAM_R21_XPRO_GENERIC_SENSOR_V7(new CapFileDeviceDefinition(AirSyncDeviceType.SAM_R21_XPRO_GENERIC_SENSOR, 7, Arrays.asList(
        CapFileParameterDefinition.SAM_R21_DEVICE_ID,
        CapFileParameterDefinition.SAM_R21_SERIAL_NO,
        CapFileParameterDefinition.SAM_R21_LED_STATE,
        CapFileParameterDefinition.SAM_R21_REPORTING_INTERVAL,
        CapFileParameterDefinition.SAM_R21_AGENT_VERSION,
        CapFileParameterDefinition.SAM_R21_RF_CHANNEL,
        CapFileParameterDefinition.SAM_R21_KEY_STATE,
        CapFileParameterDefinition.SAM_R21_TEMPERATURE,
        CapFileParameterDefinition.SAM_R21_RSSI,
        CapFileParameterDefinition.SAM_R21_BNO055_ROL,
        CapFileParameterDefinition.SAM_R21_BNO055_PITCH,
        CapFileParameterDefinition.SAM_R21_BNO055_HEADING,
        CapFileParameterDefinition.SAM_R21_ILLUMINANCE,
        CapFileParameterDefinition.SAM_R21_ACCELEROMETER_X,
        CapFileParameterDefinition.SAM_R21_ACCELEROMETER_Y,
        CapFileParameterDefinition.SAM_R21_ACCELEROMETER_Z,
        CapFileParameterDefinition.SAM_R21_MAGNETOMETER_X,
        CapFileParameterDefinition.SAM_R21_MAGNETOMETER_Y,
        CapFileParameterDefinition.SAM_R21_MAGNETOMETER_Z,
        CapFileParameterDefinition.SAM_R21_GYROSCOPE_X,
        CapFileParameterDefinition.SAM_R21_GYROSCOPE_Y,
        CapFileParameterDefinition.SAM_R21_GYROSCOPE_Z))),

	/**
	 * Matches version 7 except that the nine axis parameters are the _FLOAT variants, so their
	 * id-to-AmpParamType entries and OSGI types follow those definitions.
	 */
	SAM_R21_XPRO_GENERIC_SENSOR_V9(new CapFileDeviceDefinition(AirSyncDeviceType.SAM_R21_XPRO_GENERIC_SENSOR, 9, Arrays.asList(
        CapFileParameterDefinition.SAM_R21_DEVICE_ID,
        CapFileParameterDefinition.SAM_R21_SERIAL_NO,
        CapFileParameterDefinition.SAM_R21_LED_STATE,
        CapFileParameterDefinition.SAM_R21_REPORTING_INTERVAL,
        CapFileParameterDefinition.SAM_R21_AGENT_VERSION,
        CapFileParameterDefinition.SAM_R21_RF_CHANNEL,
        CapFileParameterDefinition.SAM_R21_KEY_STATE,
        CapFileParameterDefinition.SAM_R21_TEMPERATURE,
        CapFileParameterDefinition.SAM_R21_RSSI,
        CapFileParameterDefinition.SAM_R21_BNO055_ROL,
        CapFileParameterDefinition.SAM_R21_BNO055_PITCH,
        CapFileParameterDefinition.SAM_R21_BNO055_HEADING,
        CapFileParameterDefinition.SAM_R21_ILLUMINANCE,
        CapFileParameterDefinition.SAM_R21_ACCELEROMETER_X_FLOAT,
        CapFileParameterDefinition.SAM_R21_ACCELEROMETER_Y_FLOAT,
        CapFileParameterDefinition.SAM_R21_ACCELEROMETER_Z_FLOAT,
        CapFileParameterDefinition.SAM_R21_MAGNETOMETER_X_FLOAT,
        CapFileParameterDefinition.SAM_R21_MAGNETOMETER_Y_FLOAT,
        CapFileParameterDefinition.SAM_R21_MAGNETOMETER_Z_FLOAT,
        CapFileParameterDefinition.SAM_R21_GYROSCOPE_X_FLOAT,
        CapFileParameterDefinition.SAM_R21_GYROSCOPE_Y_FLOAT,
        CapFileParameterDefinition.SAM_R21_GYROSCOPE_Z_FLOAT))),
	
	/**
	 * Shares interface version 5 with the generic sensor version 5 constant, so the lookup depends
	 * on the two device types having different model ids.
	 */
	SAM_R21_XPRO_IO1_ETH_V5(new CapFileDeviceDefinition(AirSyncDeviceType.SAM_R21_XPRO_IO1_ETH, 5, Arrays.asList(
		CapFileParameterDefinition.SAM_R21_DEVICE_ID,
		CapFileParameterDefinition.SAM_R21_SERIAL_NO,
		CapFileParameterDefinition.SAM_R21_LED_STATE,
		CapFileParameterDefinition.SAM_R21_ETH_IP,
		CapFileParameterDefinition.SAM_R21_RF_CHANNEL,
		CapFileParameterDefinition.SAM_R21_REPORTING_INTERVAL,
		CapFileParameterDefinition.SAM_R21_AGENT_VERSION,
		CapFileParameterDefinition.SAM_R21_KEY_STATE,
		CapFileParameterDefinition.SAM_R21_TEMPERATURE,
		CapFileParameterDefinition.SAM_R21_RSSI))),

	/**
	 * The only constant with two key-state parameters (KEY1 and KEY2).
	 */
	K22F_GT202_V7(new CapFileDeviceDefinition(AirSyncDeviceType.K22F_GT202, 7, Arrays.asList(
		CapFileParameterDefinition.GT202_OS_VENDOR_VER,
		CapFileParameterDefinition.GT202_SERIAL_NO,
		CapFileParameterDefinition.GT202_HOST_VER,
		CapFileParameterDefinition.GT202_TARGET_VER,
		CapFileParameterDefinition.GT202_WLAN_VER,
		CapFileParameterDefinition.GT202_ABI_VER,
		CapFileParameterDefinition.GT202_WIFI_MAC,
		CapFileParameterDefinition.GT202_WIFI_IP,
		CapFileParameterDefinition.GT202_WIFI_MASK,
		CapFileParameterDefinition.GT202_WIFI_GW,
		CapFileParameterDefinition.GT202_WIFI_SSID,
		CapFileParameterDefinition.GT202_WIFI_CHANNEL,
		CapFileParameterDefinition.GT202_WIFI_AUTH_MODE,
		CapFileParameterDefinition.GT202_LED_STATE,
		CapFileParameterDefinition.GT202_REPORTING_INTERVAL,
		CapFileParameterDefinition.GT202_AGENT_VERSION,
		CapFileParameterDefinition.GT202_KEY1_STATE,
		CapFileParameterDefinition.GT202_KEY2_STATE,
		CapFileParameterDefinition.GT202_RSSI,
		CapFileParameterDefinition.GT202_MAGNETO_X,
		CapFileParameterDefinition.GT202_MAGNETO_Y,
		CapFileParameterDefinition.GT202_MAGNETO_Z,
		CapFileParameterDefinition.GT202_ACCEL_X,
		CapFileParameterDefinition.GT202_ACCEL_Y,
		CapFileParameterDefinition.GT202_ACCEL_Z))),
	
	/**
	 * The ten numbered STAT parameters are listed in order, and that order carries over into the
	 * OSGI parameter list.
	 */
	MEDIATEK_LINKIT_ONE_V1(new CapFileDeviceDefinition(AirSyncDeviceType.MEDIATEK_LINKIT_ONE, 1, Arrays.asList(
		CapFileParameterDefinition.MEDIATEK_DEVICE_ID,
		CapFileParameterDefinition.MEDIATEK_SERIAL_NO,
		CapFileParameterDefinition.MEDIATEK_WIFI_IP,
		CapFileParameterDefinition.MEDIATEK_WIFI_MAC,
		CapFileParameterDefinition.MEDIATEK_WIFI_MASK,
		CapFileParameterDefinition.MEDIATEK_WIFI_GW,
		CapFileParameterDefinition.MEDIATEK_WIFI_SSID,
		CapFileParameterDefinition.MEDIATEK_WIFI_AUTH_MODE,
		CapFileParameterDefinition.MEDIATEK_REPORTING_INTERVAL,
		CapFileParameterDefinition.MEDIATEK_AGENT_VERSION,
		CapFileParameterDefinition.MEDIATEK_STAT_1,
		CapFileParameterDefinition.MEDIATEK_STAT_2,
		CapFileParameterDefinition.MEDIATEK_STAT_3,
		CapFileParameterDefinition.MEDIATEK_STAT_4,
		CapFileParameterDefinition.MEDIATEK_STAT_5,
		CapFileParameterDefinition.MEDIATEK_STAT_6,
		CapFileParameterDefinition.MEDIATEK_STAT_7,
		CapFileParameterDefinition.MEDIATEK_STAT_8,
		CapFileParameterDefinition.MEDIATEK_STAT_9,
		CapFileParameterDefinition.MEDIATEK_STAT_10))),

	/**
	 * Version 7 for this board includes ACTIVE_FIRMWARE, TEMPERATURE and LIGHT_SENSOR, which
	 * version 8 below does not list.
	 */
	SAM_W25_IO1_XPRO_V7(new CapFileDeviceDefinition(AirSyncDeviceType.SAM_W25_IO1_XPRO, 7, Arrays.asList(
		CapFileParameterDefinition.SAM_W25_DEVICE_ID,
		CapFileParameterDefinition.SAM_W25_SERIAL_NO,
		CapFileParameterDefinition.SAM_W25_WIFI_DRIVER_VER,
		CapFileParameterDefinition.SAM_W25_WIFI_CHIP_FIRMWARE_VER,
		CapFileParameterDefinition.SAM_W25_WIFI_CHIP_ID,
		CapFileParameterDefinition.SAM_W25_WIFI_IP,
		CapFileParameterDefinition.SAM_W25_WIFI_MAC,
		CapFileParameterDefinition.SAM_W25_WIFI_MASK,
		CapFileParameterDefinition.SAM_W25_WIFI_GW,
		CapFileParameterDefinition.SAM_W25_WIFI_SSID,
		CapFileParameterDefinition.SAM_W25_WIFI_AUTH_MODE,
		CapFileParameterDefinition.SAM_W25_LED_STATE,
		CapFileParameterDefinition.SAM_W25_ACTIVE_FIRMWARE,
		CapFileParameterDefinition.SAM_W25_REPORTING_INTERVAL,
		CapFileParameterDefinition.SAM_W25_AGENT_VERSION,
		CapFileParameterDefinition.SAM_W25_KEY_STATE,
		CapFileParameterDefinition.SAM_W25_TEMPERATURE,
		CapFileParameterDefinition.SAM_W25_LIGHT_SENSOR,
		CapFileParameterDefinition.SAM_W25_RSSI))),

	/**
	 * The last constant ends with the semicolon that closes the enum constant list.
	 */
	SAM_W25_IO1_XPRO_V8(new CapFileDeviceDefinition(AirSyncDeviceType.SAM_W25_IO1_XPRO, 8, Arrays.asList(
		CapFileParameterDefinition.SAM_W25_DEVICE_ID,
		CapFileParameterDefinition.SAM_W25_SERIAL_NO,
		CapFileParameterDefinition.SAM_W25_WIFI_DRIVER_VER,
		CapFileParameterDefinition.SAM_W25_WIFI_CHIP_FIRMWARE_VER,
		CapFileParameterDefinition.SAM_W25_WIFI_CHIP_ID,
		CapFileParameterDefinition.SAM_W25_WIFI_IP,
		CapFileParameterDefinition.SAM_W25_WIFI_MAC,
		CapFileParameterDefinition.SAM_W25_WIFI_MASK,
		CapFileParameterDefinition.SAM_W25_WIFI_GW,
		CapFileParameterDefinition.SAM_W25_WIFI_SSID,
		CapFileParameterDefinition.SAM_W25_WIFI_AUTH_MODE,
		CapFileParameterDefinition.SAM_W25_LED_STATE,
		CapFileParameterDefinition.SAM_W25_REPORTING_INTERVAL,
		CapFileParameterDefinition.SAM_W25_AGENT_VERSION,
		CapFileParameterDefinition.SAM_W25_KEY_STATE,	
		CapFileParameterDefinition.SAM_W25_RSSI)));

	/**
	 * Enum constants are created before static fields, so log is still null inside the
	 * constructor. It is set here, before the static block below runs, and that block depends on
	 * it because agentTypeToOsgiType logs.
	 */
	private static Logger log = LoggerFactory.getLogger(CapFile.class.getName());

	/**
	 * Set once by the constructor and read by every delegating accessor and by both builders.
	 */
	private CapFileDeviceDefinition def;

	/**
	 * This capfile as a {@link DeviceDefinition} in the format understood by the OSGI API.
	 */
	private DeviceDefinition osgiDef;

	/**
	 * This map converts airsync parameters ids to {@link AmpParamType}.
	 */
	private Map<Integer, AmpParamType> idToAmpType;

	static {
		// The derived fields are filled here, after all constants and the logger exist, instead of
		// in the constructor. If either builder throws, class initialization fails and CapFile
		// cannot be used at all.
		for (CapFile c : CapFile.values()) {
			// Builds the OSGI view once per constant, so every caller of
			// getDeviceDefinitionForOsgiApi receives the same object.
			c.osgiDef = buildDefinitionForOsgiApi(c.def);
			// Builds the lookup map once per constant from the same parameter list used for the
			// OSGI view.
			c.idToAmpType = buildIdToAmpType(c.def);
		}
	}

	/**
	 * Only stores the definition. osgiDef and idToAmpType stay null until the static block has
	 * run.
	 */
	private CapFile(CapFileDeviceDefinition def) {
		this.def = def;
	}

	/**
	 * Returns the instance built at class load. It can contain fewer parameters than
	 * getParameters, because types with no OSGI mapping are dropped.
	 */
	public DeviceDefinition getDeviceDefinitionForOsgiApi() {
		return osgiDef;
	}
	
	/**
	 * Returns the HashMap built at class load, not a copy, so every caller shares the same map
	 * object.
	 */
	public Map<Integer, AmpParamType> getIdToAmpType() {
		return idToAmpType;
	}

	// ## CapFileDeviceDefinition methods.
	// ## --
	public AirSyncDeviceType getDeviceType() {
		// The device type comes from the wrapped definition. The model id below is read through
		// it.
		return def.getDeviceType();
	}
	public int getDeviceModelId() {
		// getCapFile compares against this value, which is the device type's model id and not
		// anything stored in the enum itself.
		return def.getDeviceType().getDeviceModelId();
	}
	public int getInterfaceVersion() {
		// The second half of the key that getCapFile matches on.
		return def.getInterfaceVersion();
	}
	public Collection<CapFileParameterDefinition> getParameters() {
		// Returns whatever collection the wrapped definition holds. Both builders iterate over
		// this same collection.
		return def.getParameters();
	}
	public CapFileParameterDefinition getParameterDefByAsId(int id) throws CapFileParameterNotFoundException {
		// Looks up by AirSync id (the id used as the key in idToAmpType). Any
		// CapFileParameterNotFoundException comes from the wrapped definition.
		return def.getParameterDefByAsId(id);
	}
	public CapFileParameterDefinition getParameterDefByAsId(String id) throws CapFileParameterNotFoundException {
		// String overload of the AirSync id lookup. How the string is interpreted is decided by
		// the wrapped definition.
		return def.getParameterDefByAsId(id);
	}
	public CapFileParameterDefinition getParameterDefByGeId(int id) throws CapFileParameterNotFoundException {
		// Looks up by GE id, the id that buildDefinitionForOsgiApi puts into each OSGI
		// ParameterDefinition.
		return def.getParameterDefByGeId(id);
	}
	public CapFileParameterDefinition getParameterDefByGeId(String id) throws CapFileParameterNotFoundException {
		// String overload of the GE id lookup, also handled entirely by the wrapped definition.
		return def.getParameterDefByGeId(id);
	}
	public void printInfo() {
		// Output format and log level are up to the wrapped definition. printAllCapfilesInfo calls
		// this for each constant.
		def.printInfo();
	}
	// ## --

	/**
	 * @param modelId         model id of the device, such as: 0x00000006
	 * @param interfaceVersion device firmware interface version, such as 8
	 * @return static instance of the capfile (strictly speaking -> Enum value)
	 * @throws CapFileNotFoundException this exception is thrown when no capfile matches the model id and interface version
	 */
	public static CapFile getCapFile(int modelId, int interfaceVersion) throws CapFileNotFoundException {
		// A linear scan over the twelve constants in declaration order. If two constants ever
		// shared a model id and version, the one declared first would always be returned.
		for (CapFile cf : CapFile.values()) {
			if (cf.getDeviceModelId() == modelId && cf.getInterfaceVersion() == interfaceVersion) {
				return cf;
			}
		}
		// The model id is shown as eight hex digits and the version in decimal. For example, model
		// 6 and version 3 give "Cannot find capfile: 0x00000006/3", and model -1 is shown as
		// 0xFFFFFFFF.
		throw new CapFileNotFoundException(String.format("Cannot find capfile: 0x%08X/%s", modelId, interfaceVersion));
	}

	/**
	 * Method to print all capfiles in readable format. Visible for debugging.
	 */
	public static void printAllCapfilesInfo() {
		// The check skips the whole loop when trace logging is off, so none of the printInfo calls
		// run.
		if (log.isTraceEnabled()) {
			// The count printed is the number of enum constants, currently 12.
			log.trace("## Printing all capfiles info [{}]:", CapFile.values().length);
			for (CapFile cf : CapFile.values()) {
				cf.printInfo();
			}
		}
	}

	private static Map<Integer, AmpParamType> buildIdToAmpType(CapFileDeviceDefinition def) {
		// Initial capacity is the parameter count. Keys are AirSync ids, so a duplicate id in one
		// list would overwrite the earlier entry, and the last parameter with that id wins.
		Map<Integer, AmpParamType> map = new HashMap<Integer, AmpParamType>(def.getParameters().size());
		for (CapFileParameterDefinition p : def.getParameters()) {
			// A null AmpParamType is stored as a null value, because HashMap accepts null values.
			map.put(p.getAsId(),  p.getAmpType());
		}
		return map;
	}

	/**
	 * Method to build definition in the informat which is understood by the OSGI
	 * API.
	 */
	private static DeviceDefinition buildDefinitionForOsgiApi(CapFileDeviceDefinition def) {

		// The capacity is an upper bound, since parameters whose type maps to null are skipped.
		List<ParameterDefinition> parameters = new ArrayList<ParameterDefinition>(def.getParameters().size());
		ParameterDefinition.Type type;

		for (CapFileParameterDefinition p : def.getParameters()) {
			// The mapping is based on the parameter's GE-side ParamType, not its AmpParamType.
			type = agentTypeToOsgiType(p.getGeType());
			if (type == null) {
				// Skipping means the OSGI list can be shorter than the capfile's list. For
				// example, a LIST-typed parameter never appears in it.
				continue;
			}
			// Each OSGI parameter gets the GE id, the parameter's toString() as its name, the
			// mapped type and the read-only flag.
			parameters.add(new ParameterDefinition(p.getGeId(), p.toString(), type, p.isReadOnly()));
		}

		// The model id and interface version are copied from the definition, so the OSGI view
		// carries the same key that getCapFile matches on.
		return new DeviceDefinition(def.getDeviceType().getDeviceModelId(), def.getInterfaceVersion(), parameters);
	}

	/**
	 * <pre>
	 * Method to translate {@link ParamType} to {@link ParameterDefinition.Type}.
	 * Returns NULL for bad type.
	 * </pre>
	 */
	private static ParameterDefinition.Type agentTypeToOsgiType(ParamType type) {

		// Switching on a null enum would throw NullPointerException, so a null type is logged and
		// treated as unsupported.
		if (type == null) {
			log.debug("Agent param type is null, ignoring");
			return null;
		}

		// The mapping is one to one by name, except that INTEGER becomes the OSGI INT constant.
		switch (type) {
		case BOOLEAN:
			return ParameterDefinition.Type.BOOLEAN;
		case STRING:
			return ParameterDefinition.Type.STRING;
		case BYTE:
			return ParameterDefinition.Type.BYTE;
		case SHORT:
			return ParameterDefinition.Type.SHORT;
		case INTEGER:
			return ParameterDefinition.Type.INT;
		case LONG:
			return ParameterDefinition.Type.LONG;
		case FLOAT:
			return ParameterDefinition.Type.FLOAT;
		case DOUBLE:
			return ParameterDefinition.Type.DOUBLE;
		// Returning null makes buildDefinitionForOsgiApi leave this parameter out instead of
		// failing.
		case LIST:
			log.debug("List parameter is not supported in OSGI API, ignoring");
			return null;
		// Any other ParamType constant, including ones added later, is logged and dropped in the
		// same way as LIST.
		default:
			log.debug("Ignoring unknown type: {}", type);
			return null;
		}

	}
}
