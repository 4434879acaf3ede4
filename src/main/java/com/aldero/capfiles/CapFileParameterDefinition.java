/*
 * Maps each device parameter to two identities, an id and type for the AS side and an id and type
 * for the OSGi side, plus an AMP wire type, a read-only flag and a statistic flag. Each enum
 * constant is built by one of several chained constructors, either from explicit ids and types or
 * from a DefinedParameter whose definition supplies the OSGi id, type and read-only flag. A
 * constant can check a raw value with validateValue and then turn it into an OSGi Parameter, an AS
 * config or statistic param, or an AMP parameter through the build methods. Those methods share
 * private converters that widen or narrow boxed numbers to the target type and throw a checked
 * Exception when the value's kind does not fit. All fields are final and set during constant
 * construction.
 */
package com.aldero.capfiles;

import com.aldero.agentcomm.model.ConfigParam;
import com.aldero.agentcomm.model.ParamType;
import com.aldero.agentcomm.model.StatParam;
import com.aldero.osgiagent.model.DefinedParameter;
import com.aldero.osgiagent.model.Parameter;
import com.aldero.osgiagent.model.ParameterDefinition;
import com.aldero.protocol.amp.AmpParamType;
import com.aldero.protocol.amp.model.AmpParameter;

import static com.aldero.agentcomm.model.ParamType.*;
import static com.aldero.osgiagent.model.DefinedParameter.*;

/**
 * The arguments after each constant name pick the constructor: (id, type, readonly[, statistic])
 * uses one id and type for both sides, (DefinedParameter[, statistic]) takes both sides from the
 * definition, and (asId, asType, DefinedParameter[, statistic]) keeps a separate AS id and type.
 */
public enum CapFileParameterDefinition {

    // GE Predix Wifi router status parameters
    //
    //                  AS-id 	AS-type                 read-only, stat
    GE_PREDIX_WIFI_ROUTER_JRE_VERSION               (4,                 STRING,             true),
    GE_PREDIX_WIFI_ROUTER_JRE_VENDOR                (5,                 STRING,             true),
    GE_PREDIX_WIFI_ROUTER_OS_ARCH                   (6,                 STRING,             true),
    GE_PREDIX_WIFI_ROUTER_OS_NAME                   (7,                 STRING,             true),
    GE_PREDIX_WIFI_ROUTER_OS_VERSION                (8,                 STRING,             true),
    GE_PREDIX_WIFI_ROUTER_HOSTNAME                  (9,                 STRING,             true),
    GE_PREDIX_WIFI_ROUTER_DISTRIB_ID                (11,                STRING,             true),
    GE_PREDIX_WIFI_ROUTER_DISTRIB_RELEASE           (12,                STRING,             true),
    GE_PREDIX_WIFI_ROUTER_DISTRIB_CODENAME          (13,                STRING,             true),
    GE_PREDIX_WIFI_ROUTER_DISTRIB_DESCRIPTION       (14,                STRING,             true),
    /**
     * LIST entries get a null ampType from agentTypeToAmpType, and every build method reaches its
     * default branch and throws for LIST, so these values cannot be built into any parameter by
     * this enum.
     */
    GE_PREDIX_WIFI_ROUTER_NWK_IFACES_LIST           (17,                LIST,               true),
    GE_PREDIX_WIFI_ROUTER_AGENT_VERSION_STRING      (20,                STRING,             true),
    /**
     * One of only two entries in this router status block with readonly false, the other being the
     * firmware list below; the flag is only stored and returned, and no build method here reads
     * it.
     */
    GE_PREDIX_WIFI_ROUTER_AGENT_SYNC_STATUS_INTERVAL(50,                INTEGER,            false),
    GE_PREDIX_WIFI_ROUTER_OSGI_CONTAINER_NAME       (70,                STRING,             true),
    GE_PREDIX_WIFI_ROUTER_OSGI_CONTAINER_VERSION    (71,                STRING,             true),
    GE_PREDIX_WIFI_ROUTER_OSGI_BUNDLE_LIST          (72,                LIST,               true),
    GE_PREDIX_WIFI_ROUTER_DEVICES_LIST              (80,                LIST,               true),
    GE_PREDIX_WIFI_ROUTER_FIRMWARES_LIST            (81,                LIST,               false),

    // GE Predix Wifi router statistics
    GE_PREDIX_WIFI_ROUTER_JRE_MEM_USAGE             (1001,  	        DOUBLE,             true, true),
    /**
     * From here the four-argument form sets statistic true, so buildAirSyncStatParam accepts these
     * entries and buildAirSyncConfigParam rejects them.
     */
    GE_PREDIX_WIFI_ROUTER_JRE_UPTIME                (1002,  	        INTEGER,            true, true),
    GE_PREDIX_WIFI_ROUTER_SYSTEM_MEM_USAGE          (1003,  	        DOUBLE,  		    true, true),
    GE_PREDIX_WIFI_ROUTER_SYSTEM_UPTIME             (1004,  	        INTEGER,            true, true),
    /**
     * asIds need not be ascending: 10000 and 10001 sit between 1004 and 2007, and nothing in this
     * enum depends on id order.
     */
    GE_PREDIX_WIFI_ROUTER_SYSTEM_CPU_USAGE          (10000, 	        DOUBLE, 	        true, true),
    GE_PREDIX_WIFI_ROUTER_SYSTEM_DISK_USAGE         (10001, 	        DOUBLE, 	        true, true),
    GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_RX_BIT_RATE    (2007,  	        DOUBLE,             true, true),
    GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_RX_PACKETS_RATE(2008,  	        DOUBLE,             true, true),
    GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_RX_ERRORS_RATE (2009,  	        DOUBLE,             true, true),
    GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_TX_BIT_RATE    (2010,  	        DOUBLE,             true, true),
    GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_TX_PACKETS_RATE(2011,  	        DOUBLE,             true, true),
    GE_PREDIX_WIFI_ROUTER_IFACE_ETH0_TX_ERRORS_RATE (2012,  	        DOUBLE,             true, true),

    /**
     * Rate statistics are DOUBLE, and convertToDouble accepts only Float or Double, so an integer
     * count such as Long 1500 is rejected by every builder.
     */
    GE_PREDIX_WIFI_ROUTER_AMP_PROTO_RX_BIT_RATE     (2013,  	        DOUBLE,             true, true),
    GE_PREDIX_WIFI_ROUTER_AMP_PROTO_TX_BIT_RATE     (2014,  	        DOUBLE,             true, true),

    //                                              OSGi metadata       stat
    SENSOR_X_DEVICE_ID                              (DEVICE_ID),
    /**
     * Single-argument DefinedParameter form: asId and geId both come from def.definition.id,
     * asType and geType both come from the mapped definition type, readOnly comes from the
     * definition and statistic is false.
     */
    SENSOR_X_BOARD_ID                               (BOARD_ID),
    SENSOR_X_SHORT_ADDRESS                          (SHORT_ADDRESS),
    SENSOR_X_SERIAL_NO                              (SERIAL_NO),
    SENSOR_X_WIFI_DRIVER_VER                        (WIFI_DRIVER_VER),
    SENSOR_X_WIFI_CHIP_FIRMWARE_VER                 (WIFI_CHIP_FIRMWARE_VER),
    SENSOR_X_WIFI_CHIP_ID                           (WIFI_CHIP_ID),
    SENSOR_X_WIFI_MAC_ADDRESS                       (WIFI_MAC_ADDRESS),
    SENSOR_X_WIFI_IP_ADDRESS                        (WIFI_IP_ADDRESS),
    SENSOR_X_WIFI_SSID                              (WIFI_SSID),
    /**
     * Overrides validateValue: only an Integer 1 or 2 passes; Integer 3, Byte 1 or null all return
     * false, because isIntegerInRange checks the boxed class before the range.
     */
    SENSOR_X_WIFI_AUTH_MODE                         (WIFI_AUTH_MODE)            {
        @Override
        public boolean validateValue(Object val) {
            return isIntegerInRange(val, 1, 2);
        }
    },
    SENSOR_X_LED_STATE                              (LED_STATE)                 {
        @Override
        public boolean validateValue(Object val) {
            return isIntegerInRange(val, 0, 2);
        }
    },
    SENSOR_X_ACTIVE_FIRMWARE                        (ACTIVE_FIRMWARE)           {
        @Override
        public boolean validateValue(Object val) {
            return isIntegerInRange(val, 1, 2);
        }
    },
    /**
     * Accepts Integer 1 through 900 inclusive; 0 and 901 fail, and Long 60 fails as well because
     * only Integer is checked.
     */
    SENSOR_X_REPORTING_INTERVAL                     (REPORTING_INTERVAL)        {
        @Override
        public boolean validateValue(Object val) {
            return isIntegerInRange(val, 1, 900);
        }
    },
    SENSOR_X_AGENT_VERSION                          (AGENT_VERSION),

    /**
     * The true second argument marks these as statistics, so buildAirSyncConfigParam throws for
     * them, while the OSGi and AMP builders do not check the flag.
     */
    SENSOR_X_KEY_STATE                              (KEY_STATE,         true),
    SENSOR_X_TEMPERATURE                            (TEMPERATURE,       true),
    SENSOR_X_RSSI                                   (RSSI,              true),
    SENSOR_X_LIGHT_SENSOR                           (LIGHT_SENSOR,      true),

    SENSOR_X_BNO055_ROL                             (BNO055_ROL,        true),
    SENSOR_X_BNO055_PITCH                           (BNO055_PITCH,      true),
    SENSOR_X_BNO055_HEADING                         (BNO055_HEADING,    true),

    //                  AS-id 	AS-type             OSGi metadata
    SAM_R21_DEVICE_ID                         (1007,  	        STRING,             DEVICE_ID),
    /**
     * Three-argument form: asId and asType are given here, while geId, geType and readOnly come
     * from the DefinedParameter, so the AS and OSGi ids can differ.
     */
    SAM_R21_SERIAL_NO                         (1008,            STRING,             SERIAL_NO),
    /**
     * validateValue here expects an Integer 0 or 1 even though the AS type is BYTE; a Byte 1
     * returns false, and the build methods later narrow the Integer through convertToByte.
     */
    SAM_R21_LED_STATE                         (1004,            BYTE,               LED_STATE)  {
        @Override
        public boolean validateValue(Object val) {
            return isIntegerInRange(val, 0, 1);
        }
    },
    SAM_R21_REPORTING_INTERVAL                (1030,  	        INTEGER,            REPORTING_INTERVAL) {
        @Override
        public boolean validateValue(Object val) {
            return isIntegerInRange(val, 1, 900);
        }
    },
    SAM_R21_AGENT_VERSION                     (1031,  	        STRING,             AGENT_VERSION),
    SAM_R21_MESH_ADDR                         (1040,            STRING,             MESH_ADDRESS),
    SAM_R21_ETH_IP                            (1050,            STRING,             ETH_IP_ADDRESS),
    SAM_R21_RF_CHANNEL                        (1061,            BYTE,               RF_CHANNEL),
    SAM_R21_KEY_STATE                         (102,             BYTE,               KEY_STATE,          true),
    /**
     * FLOAT AS type: convertToFloat accepts only Float or Double, so an Integer reading such as 21
     * makes buildAmpParameter throw "Not a fraction number".
     */
    SAM_R21_TEMPERATURE                       (103,             FLOAT,               TEMPERATURE,        true),
    SAM_R21_LIGHT_SENSOR                      (105,             SHORT,              LIGHT_SENSOR,       true),
    SAM_R21_BNO055_ROL                        (110,            INTEGER,            BNO055_ROL,         true),
    SAM_R21_BNO055_PITCH                      (111,            INTEGER,            BNO055_PITCH,       true),
    SAM_R21_BNO055_HEADING                    (112,            INTEGER,            BNO055_HEADING,     true),
    SAM_R21_RSSI                              (106,             BYTE,               RSSI,               true),
    /**
     * Shares asId 105 with the light sensor entry above but uses FLOAT instead of SHORT, so an
     * asId alone does not pick out one constant.
     */
    SAM_R21_ILLUMINANCE                       (105,             FLOAT,              ILLUMINANCE,        true),
    SAM_R21_ACCELEROMETER_X                   (123,              SHORT,              ACCEL_X,         true),
    SAM_R21_ACCELEROMETER_Y                   (124,              SHORT,              ACCEL_Y,         true),
    SAM_R21_ACCELEROMETER_Z                   (125,              SHORT,              ACCEL_Z,         true),
    SAM_R21_MAGNETOMETER_X                    (126,              SHORT,              MAGNETO_X,       true),
    SAM_R21_MAGNETOMETER_Y                    (127,              SHORT,              MAGNETO_Y,       true),
    SAM_R21_MAGNETOMETER_Z                    (128,              SHORT,              MAGNETO_Z,       true),
    SAM_R21_GYROSCOPE_X                       (129,              SHORT,              GYROSCOPE_X,     true),
    SAM_R21_GYROSCOPE_Y                       (130,              SHORT,              GYROSCOPE_Y,     true),
    SAM_R21_GYROSCOPE_Z                       (131,              SHORT,              GYROSCOPE_Z,     true),

    /**
     * These FLOAT entries reuse asIds 123 to 131 from the SHORT entries above with different OSGi
     * definitions; the constant chosen decides whether a value goes through convertToShort or
     * convertToFloat.
     */
    SAM_R21_ACCELEROMETER_X_FLOAT             (123,              FLOAT,              ACCEL_X_FLOAT,         true),
    SAM_R21_ACCELEROMETER_Y_FLOAT             (124,              FLOAT,              ACCEL_Y_FLOAT,         true),
    SAM_R21_ACCELEROMETER_Z_FLOAT             (125,              FLOAT,              ACCEL_Z_FLOAT,         true),
    SAM_R21_MAGNETOMETER_X_FLOAT              (126,              FLOAT,              MAGNETO_X_FLOAT,       true),
    SAM_R21_MAGNETOMETER_Y_FLOAT              (127,              FLOAT,              MAGNETO_Y_FLOAT,       true),
    SAM_R21_MAGNETOMETER_Z_FLOAT              (128,              FLOAT,              MAGNETO_Z_FLOAT,       true),
    SAM_R21_GYROSCOPE_X_FLOAT                 (129,              FLOAT,              GYROSCOPE_X_FLOAT,     true),
    SAM_R21_GYROSCOPE_Y_FLOAT                 (130,              FLOAT,              GYROSCOPE_Y_FLOAT,     true),
    SAM_R21_GYROSCOPE_Z_FLOAT                 (131,              FLOAT,              GYROSCOPE_Z_FLOAT,     true),

    //                  AS-id 	AS-type             OSGi metadata
    GT202_OS_VENDOR_VER                       (1030,  	        STRING,             OS_VENDOR_VER),
    GT202_SERIAL_NO                           (1031,            STRING,             SERIAL_NO),
    GT202_HOST_VER				              (1032,  	        STRING,             HOST_VER),
    GT202_TARGET_VER                          (1033,  	        STRING,             TARGET_VER),
    GT202_WLAN_VER                            (1034,  	        STRING,             WLAN_VER),
    GT202_ABI_VER 		                      (1035,  	        STRING,             ABI_VER),
    GT202_WIFI_MAC                            (1000,            STRING,             WIFI_MAC_ADDRESS),
    GT202_WIFI_IP                             (1001,            STRING,             WIFI_IP_ADDRESS),
    GT202_WIFI_MASK                           (1002,            STRING,             WIFI_MASK),
    GT202_WIFI_GW                             (1003,            STRING,             WIFI_GW),
    GT202_WIFI_SSID                           (1004,            STRING,             WIFI_SSID),
    GT202_WIFI_CHANNEL                        (1005,            BYTE,               WIFI_CHANNEL),
    /**
     * Qualified because inside the enum body the simple name GT202_WIFI_AUTH_MODE resolves to this
     * enum's own constant, which shadows the static import from DefinedParameter.
     */
    GT202_WIFI_AUTH_MODE                      (1006,            STRING,             DefinedParameter.GT202_WIFI_AUTH_MODE),
    GT202_LED_STATE                           (1010,            BYTE,               DefinedParameter.GT202_LED_STATE) {
        @Override
        public boolean validateValue(Object val) {
            // Uses the Byte check, unlike the Integer check on other LED entries: Byte 3 passes,
            // Integer 3 fails, and Byte 5 fails.
            return isByteInRange(val, (byte)0, (byte)4);
        }
    },
    GT202_REPORTING_INTERVAL                  (1021,  	        INTEGER,            REPORTING_INTERVAL) {
        @Override
        public boolean validateValue(Object val) {
            return isIntegerInRange(val, 1, 900);
        }
    },
    GT202_AGENT_VERSION                       (1020,  	        STRING,             AGENT_VERSION),
    /**
     * Qualified for the same shadowing reason as the auth-mode entry, since the simple name
     * matches a constant of this enum.
     */
    GT202_KEY1_STATE                          (102,             BYTE,               DefinedParameter.GT202_KEY1_STATE,           true),
    GT202_KEY2_STATE                          (103,             BYTE,               DefinedParameter.GT202_KEY2_STATE,           true),
    GT202_RSSI                                (104,             BYTE,               RSSI,                       true),
    /**
     * buildOsgiParameter converts by the definition's type while buildAmpParameter converts by
     * this INTEGER asType, so one input value can be converted differently on each side.
     */
    GT202_MAGNETO_X                           (105,             INTEGER,            MAGNETO_X,                  true),
    GT202_MAGNETO_Y                           (106,             INTEGER,            MAGNETO_Y,                  true),
    GT202_MAGNETO_Z                           (107,             INTEGER,            MAGNETO_Z,                  true),
    GT202_ACCEL_X                             (108,             INTEGER,            ACCEL_X,                    true),
    GT202_ACCEL_Y                             (109,             INTEGER,            ACCEL_Y,                    true),
    GT202_ACCEL_Z                             (110,             INTEGER,            ACCEL_Z,                    true),

    //                  AS-id 	AS-type             OSGi metadata
    MEDIATEK_DEVICE_ID                        (1007,  	        STRING,             DEVICE_ID),
    MEDIATEK_SERIAL_NO                        (1008,            STRING,             SERIAL_NO),
    MEDIATEK_WIFI_IP                          (1005,            STRING,             WIFI_IP_ADDRESS),
    MEDIATEK_WIFI_MAC                         (1006,            STRING,             WIFI_MAC_ADDRESS),
    MEDIATEK_WIFI_MASK                        (1012,            STRING,             WIFI_MASK),
    MEDIATEK_WIFI_GW                          (1003,            STRING,             WIFI_GW),
    MEDIATEK_WIFI_SSID                        (1001,            STRING,             WIFI_SSID),
    /**
     * AS type BYTE with no validator override, so validateValue returns true for any input, and an
     * Integer 300 is later narrowed to 44 by convertToByte.
     */
    MEDIATEK_WIFI_AUTH_MODE                   (1002,            BYTE,               DefinedParameter.MEDIATEK_WIFI_AUTH_MODE),
    MEDIATEK_REPORTING_INTERVAL               (1030,  	        INTEGER,            REPORTING_INTERVAL) {
        @Override
        public boolean validateValue(Object val) {
            return isIntegerInRange(val, 1, 900);
        }
    },
    MEDIATEK_AGENT_VERSION                    (1031,  	        STRING,             AGENT_VERSION),
    /**
     * Statistic entries with SHORT AS type: an Integer 70000 becomes 4464 through shortValue,
     * because only the low 16 bits are kept.
     */
    MEDIATEK_STAT_1                           (501,             SHORT,              DefinedParameter.MEDIATEK_STAT_1,             true),
    MEDIATEK_STAT_2                           (502,             SHORT,              DefinedParameter.MEDIATEK_STAT_2,             true),
    MEDIATEK_STAT_3                           (503,             SHORT,              DefinedParameter.MEDIATEK_STAT_3,             true),
    MEDIATEK_STAT_4                           (504,             SHORT,              DefinedParameter.MEDIATEK_STAT_4,             true),
    MEDIATEK_STAT_5                           (505,             SHORT,              DefinedParameter.MEDIATEK_STAT_5,             true),
    MEDIATEK_STAT_6                           (506,             SHORT,              DefinedParameter.MEDIATEK_STAT_6,             true),
    MEDIATEK_STAT_7                           (507,             SHORT,              DefinedParameter.MEDIATEK_STAT_7,             true),
    MEDIATEK_STAT_8                           (508,             SHORT,              DefinedParameter.MEDIATEK_STAT_8,             true),
    MEDIATEK_STAT_9                           (509,             SHORT,              DefinedParameter.MEDIATEK_STAT_9,             true),
    MEDIATEK_STAT_10                          (510,             SHORT,              DefinedParameter.MEDIATEK_STAT_10,             true),

    //                  AS-id 	AS-type             OSGi metadata
    SAM_W25_DEVICE_ID                         (1007,  	        STRING,             DEVICE_ID),
    SAM_W25_SERIAL_NO                         (1008,            STRING,             SERIAL_NO),
    SAM_W25_WIFI_DRIVER_VER                   (1009,            STRING,             WIFI_DRIVER_VER),
    SAM_W25_WIFI_CHIP_ID                      (1011,            STRING,             WIFI_CHIP_ID),
    SAM_W25_WIFI_CHIP_FIRMWARE_VER            (1010,            STRING,             WIFI_CHIP_FIRMWARE_VER),
    SAM_W25_WIFI_IP                           (1005,            STRING,             WIFI_IP_ADDRESS),
    SAM_W25_WIFI_MAC                          (1006,            STRING,             WIFI_MAC_ADDRESS),
    SAM_W25_WIFI_MASK                         (1012,            STRING,             WIFI_MASK),
    SAM_W25_WIFI_GW                           (1003,            STRING,             WIFI_GW),
    SAM_W25_WIFI_SSID                         (1001,            STRING,             WIFI_SSID),
    SAM_W25_WIFI_AUTH_MODE                    (1002,            BYTE,               DefinedParameter.SAM_W25_WIFI_AUTH_MODE),
    SAM_W25_LED_STATE                         (1004,            BYTE,               DefinedParameter.SAM_W25_LED_STATE) {
        @Override
        public boolean validateValue(Object val) {
            // Byte range 0 to 2 inclusive, compared after widening to int, so Byte -1 fails.
            return isByteInRange(val, (byte)0, (byte)2);
        }
    },
    SAM_W25_ACTIVE_FIRMWARE                   (1020,            BYTE,               ACTIVE_FIRMWARE) {
        @Override
        public boolean validateValue(Object val) {
            // Only Byte 1 or Byte 2 passes; an Integer 1 fails the Byte class check.
            return isByteInRange(val, (byte)1, (byte)2);
        }
    },
    SAM_W25_REPORTING_INTERVAL                (1030,  	        INTEGER,            REPORTING_INTERVAL) {
        @Override
        public boolean validateValue(Object val) {
            return isIntegerInRange(val, 1, 900);
        }
    },
    SAM_W25_AGENT_VERSION                     (1031,  	        STRING,             AGENT_VERSION),
    SAM_W25_KEY_STATE                         (102,             BYTE,               KEY_STATE,                  true),
    SAM_W25_TEMPERATURE                       (103,             FLOAT,               TEMPERATURE,                true),
    SAM_W25_LIGHT_SENSOR                      (105,             SHORT,              LIGHT_SENSOR_SHORT,         true),
    /**
     * The semicolon ends the constant list; the members below are shared by every constant, and
     * the constant bodies above override only validateValue.
     */
    SAM_W25_RSSI                              (106,             BYTE,               RSSI,                       true);

    // AirSync ID value to get the parameter
    private final int asId;
    // AirSync ID as string
    private final String asIdStr;
    // AirSync type
    private final ParamType asType;
    // This id to get the parameter in OSGi agent after passes through AMP
    private final int geId;
    // GE ID as string
    private final String geIdStr;
    // Type of the parameter in OSGi
    private final ParamType geType;
    // AMP type
    private final AmpParamType ampType;
    // this flag tells if the parameter is read only
    private final boolean readOnly;
    // this flag tells if the value should be assigned as part of statistics sample
    private final boolean statistic;


    /// Constructors

    /**
     * For paramater which has same id (GE id) for AS and GE
     * @param id id to identify the parameter
     * @param type type of the parameter
     * @param readonly should the parameter be read only
     */
    CapFileParameterDefinition(int id, ParamType type, boolean readonly) {
        // Delegates with statistic false, so entries written with three arguments are never
        // statistics.
        this (id, type, readonly, false);
    }

    /**
     * For paramater which has same id (GE id) for AS and GE
     * @param id id to identify the parameter
     * @param type type of the parameter
     * @param readonly should the parameter be read only
     * @param statistic should the parameter be part of the statistics sample
     */
    CapFileParameterDefinition(int id, ParamType type, boolean readonly, boolean statistic) {
        // Passes id and type twice, so asId equals geId and asType equals geType; for id 50 and
        // INTEGER both sides use 50 and INTEGER.
        this (id, type, id, type, readonly, statistic);
    }

    /**
     * For paramater which has different ids in AS and GE
     * @param asId id to send thorugh AS
     * @param asType AirSync type
     * @param geId id to use in GE
     * @param geType type for GE
     * @param readonly  should the parameter be read only
     * @param statistic should the parameter be part of the statistics sample
     */
    CapFileParameterDefinition(int asId, ParamType asType, int geId, ParamType geType, boolean readonly, boolean statistic) {
        // The string forms are computed once here, so 1001 becomes "1001" and the AS builders
        // reuse asIdStr without formatting it again on each call.
        this.asId = asId;
        this.asIdStr = Integer.toString(asId);
        this.asType = asType;

        this.geId = geId;
        this.geIdStr = Integer.toString(geId);
        this.geType = geType;

        // ampType follows the AS type, not the OSGi type; LIST yields null, and an unmapped type
        // throws a RuntimeException inside a constant constructor, which aborts initialisation of
        // the whole enum.
        this.ampType = agentTypeToAmpType(asType);

        this.readOnly = readonly;
        this.statistic = statistic;
    }

    /**
     * For paramater which has same id (GE id) for AS and GE, OSGi metadata is used
     * @param def the OSGi metadata to base the parameter definition on
     */
    CapFileParameterDefinition(DefinedParameter def) {
        // Defaults statistic to false.
        this(def, false);
    }

    /**
     * For paramater which has same id (GE id) for AS and GE, OSGi metadata is used
     * @param def the OSGi metadata to base the parameter definition on
     * @param statistic should the parameter be part of the statistics sample
     */
    CapFileParameterDefinition(DefinedParameter def, boolean statistic) {
        // Uses the definition's id and mapped type as the AS id and type, then hands off to the
        // AS-id constructor, which reads the same definition again for the OSGi side, so asId
        // equals geId and asType equals geType.
        this (	def.definition.id,
                osgiTypeToAgentType(def.definition.type),
                def,
                statistic
        );
    }

    /**
     * For paramater which has different ids in AS and GE, OSGi metadata is used
     * @param asId id to send thorugh AS
     * @param asType AirSync type
     * @param def the OSGi metadata giving the GE id, type and read-only flag
     */
    CapFileParameterDefinition(int asId, ParamType asType, DefinedParameter def) {
        // Defaults statistic to false.
        this(asId, asType, def, false);
    }

    /**
     * For paramater which has different ids in AS and GE, OSGi metadata is used
     * @param asId id to send thorugh AS
     * @param asType AirSync type
     * @param def the OSGi metadata giving the GE id, type and read-only flag
     * @param statistic should the parameter be part of the statistics sample
     */
    CapFileParameterDefinition(int asId, ParamType asType, DefinedParameter def, boolean statistic) {
        // Unlike the explicit constructor, readOnly here comes from def.definition.readonly rather
        // than from an argument, and geType is mapped from the definition type through
        // osgiTypeToAgentType.
        this.asId = asId;
        this.asIdStr = Integer.toString(asId);
        this.asType = asType;

        this.geId = def.definition.id;
        this.geIdStr = Integer.toString(def.definition.id);
        this.geType = osgiTypeToAgentType(def.definition.type);

        // As in the explicit constructor, ampType follows the AS type given in the constant, not
        // the definition type.
        this.ampType = agentTypeToAmpType(asType);

        this.readOnly = def.definition.readonly;
        this.statistic = statistic;
    }

    /// Public methods
    public int getAsId() {
        return asId;
    }

    public String getAsIdStr() {
        return asIdStr;
    }

    public ParamType getAsType() {
        return asType;
    }

    /**
     * OSGi id that buildOsgiParameter puts on every Parameter it makes.
     */
    public int getGeId() {
        return geId;
    }

    public String getGeIdStr() {
        return geIdStr;
    }

    public ParamType getGeType() {
        return geType;
    }

    /**
     * Null for LIST entries, so callers must expect null here.
     */
    public AmpParamType getAmpType() { return ampType; }

    /**
     * Returns the stored flag; none of the build methods consult it.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Decides which of buildAirSyncConfigParam and buildAirSyncStatParam accepts this constant;
     * each throws for the other kind.
     */
    public boolean isStatistic() {
        return statistic;
    }

    /**
     * toString on these constants gives the constant name, so the entry with id 50 prints as its
     * name followed by ": asId=50 asType=INTEGER geId=50 geType=INTEGER ro=false statistic=false".
     */
    public String getInfo() {
        return String.format("%s: asId=%s asType=%s geId=%s geType=%s ro=%s statistic=%s",
                toString(), asId, asType, geId, geType, readOnly, statistic);
    }


    /**
     * Default implementation accepts all values as valid - i.e. no validation
     * In order to validate the value, each enum value must override this method
     * @param val the value to be validated
     * @return true if the value is valid
     */
    public boolean validateValue(Object val) {
        // Constants without a body inherit this and accept anything, including null; range checks
        // exist only in the constant bodies that override it.
        return true;
    }


    /**
     * instanceof is false for null and for other boxed types, so null, a Long or a Short all
     * return false; an Integer is unboxed and tested against inclusive bounds, so with 1 and 900
     * the value 900 passes and 901 fails.
     */
    private static boolean isIntegerInRange(Object val, int min, int max) {
        if (val instanceof Integer) {
            int intVal = (int) val;
            return min <= intVal && intVal <= max;
        } else {
            return false;
        }
    }

    /**
     * Both bounds and the value are signed bytes widened to int, so with bounds 0 and 4 Byte -1
     * fails and Byte 4 passes; null or a non-Byte returns false.
     */
    private static boolean isByteInRange(Object val, byte min, byte max) {
        if (val instanceof Byte) {
            byte byteVal = (byte) val;
            return min <= byteVal && byteVal <= max;
        } else {
            return false;
        }
    }

    /**
     * The standard way to get target OSGi parameter to send through AMP
     */
    public Parameter buildOsgiParameter(Object val) throws Exception {
        // Picks the OSGi factory by geType and tags the result with geId; BOOLEAN and STRING use
        // direct casts, so a value of another class raises ClassCastException rather than the
        // checked Exception, while numeric types go through the converters, and LIST falls to the
        // default branch and throws.
        switch (geType) {
            case BOOLEAN:
                return Parameter.makeBoolean(geId, (Boolean) val);
            case STRING:
                return Parameter.makeString(geId, (String) val);
            case BYTE:
                return Parameter.makeByte(geId, convertToByte(val));
            case SHORT:
                return Parameter.makeShort(geId, convertToShort(val));
            case INTEGER:
                return Parameter.makeInteger(geId, convertToInteger(val));
            case LONG:
                return Parameter.makeLong(geId, convertToLong(val));
            case FLOAT:
                return Parameter.makeFloat(geId, convertToFloat(val));
            case DOUBLE:
                return Parameter.makeDouble(geId, convertToDouble(val));
            default:
                throw new Exception("Unsupported type for OSGi");
        }
    }

    /**
     * Builds a config param to send through AirSync
     */
    public ConfigParam buildAirSyncConfigParam(Object val) throws Exception {
        // Statistic entries are rejected before any conversion, so even a well-typed value fails
        // for them.
        if (isStatistic()) {
            throw new Exception("This parameter is a statistic!");
        }

        // Switches on asType and keys the ConfigParam by asIdStr; numeric values are converted to
        // the AS type, so Integer 5 for a SHORT entry becomes Short 5.
        switch (asType) {
            case BOOLEAN:
                return new ConfigParam(asIdStr, (Boolean) val);
            case STRING:
                return new ConfigParam(asIdStr, (String) val);
            case BYTE:
                return new ConfigParam(asIdStr, convertToByte(val));
            case SHORT:
                return new ConfigParam(asIdStr, convertToShort(val));
            case INTEGER:
                return new ConfigParam(asIdStr, convertToInteger(val));
            case LONG:
                return new ConfigParam(asIdStr, convertToLong(val));
            case FLOAT:
                return new ConfigParam(asIdStr, convertToFloat(val));
            case DOUBLE:
                return new ConfigParam(asIdStr, convertToDouble(val));
            default:
                throw new Exception("Unsupported type for AirSync config param");
        }
    }

    /**
     * Builds a statistics param to send through AirSync
     */
    public StatParam buildAirSyncStatParam(Object val) throws Exception {
        // Mirror of the config check: only statistic entries pass, and the message carries the
        // constant name.
        if (!isStatistic()) {
            throw new Exception("Parameter is not a statistic: " + toString());
        }

        // No BOOLEAN or STRING case, so a statistic of either type would reach the default branch
        // and throw; the numeric cases convert to the AS type before wrapping.
        switch (asType) {
            case BYTE:
                return new StatParam(asIdStr, convertToByte(val));
            case SHORT:
                return new StatParam(asIdStr, convertToShort(val));
            case INTEGER:
                return new StatParam(asIdStr, convertToInteger(val));
            case LONG:
                return new StatParam(asIdStr, convertToLong(val));
            case FLOAT:
                return new StatParam(asIdStr, convertToFloat(val));
            case DOUBLE:
                return new StatParam(asIdStr, convertToDouble(val));
            default:
                throw new Exception("Unsupported type for AirSync statistic: " + toString());
        }
    }

    /**
     * Builds a generic parameter to send through AMP
     */
    public AmpParameter buildAmpParameter(Object val) throws Exception {
        // No statistic or read-only check; keys by the integer asId and picks a factory by width,
        // BYTE to makeUint8 up through LONG to makeUint64, matching the U8 to U64 mapping in
        // agentTypeToAmpType. The value passed is the signed Java box, so Integer 200 for a BYTE
        // entry arrives as Byte -56.
        switch (asType) {
            case BOOLEAN:
                return AmpParameter.makeBoolean(asId, (Boolean) val);
            case STRING:
                return AmpParameter.makeString(asId, (String) val);
            case BYTE:
                return AmpParameter.makeUint8(asId, convertToByte(val));
            case SHORT:
                return AmpParameter.makeUint16(asId, convertToShort(val));
            case INTEGER:
                return AmpParameter.makeUint32(asId, convertToInteger(val));
            case LONG:
                return AmpParameter.makeUint64(asId, convertToLong(val));
            case FLOAT:
                return AmpParameter.makeFloat(asId, convertToFloat(val));
            case DOUBLE:
                return AmpParameter.makeDouble(asId, convertToDouble(val));
            default:
                throw new Exception("Unsupported type for AirSync AMP parameter");
        }
    }

    /// Private methods

    // Conversion helpers
    private static ParamType osgiTypeToAgentType(ParameterDefinition.Type t) {
        // Maps the OSGi definition type to ParamType, renaming INT to INTEGER; it runs during
        // constant construction, so an unmapped definition type throws there and stops the enum
        // from loading.
        switch (t) {
            case BOOLEAN:
                return ParamType.BOOLEAN;
            case STRING:
                return ParamType.STRING;
            case BYTE:
                return ParamType.BYTE;
            case SHORT:
                return ParamType.SHORT;
            case INT:
                return ParamType.INTEGER;
            case LONG:
                return ParamType.LONG;
            case FLOAT:
                return ParamType.FLOAT;
            case DOUBLE:
                return ParamType.DOUBLE;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * LIST returns null instead of throwing, so LIST entries load but carry no AMP type; any other
     * unmapped type throws.
     */
    private static AmpParamType agentTypeToAmpType(ParamType t) {
        switch (t) {
            case BOOLEAN:
                return AmpParamType.BOOL;
            case STRING:
                return AmpParamType.STR;
            case BYTE:
                return AmpParamType.U8;
            case SHORT:
                return AmpParamType.U16;
            case INTEGER:
                return AmpParamType.U32;
            case LONG:
                return AmpParamType.U64;
            case FLOAT:
                return AmpParamType.FLOAT;
            case DOUBLE:
                return AmpParamType.DOUBLE;
            case LIST:
                return null;
            default:
                throw new RuntimeException();
        }
    }

    // Mathematical conversions helpers
    private Byte convertToByte(Object val) throws Exception {
        // Narrowing keeps the low 8 bits, so Integer 300 becomes 44 and Integer 200 becomes -56;
        // Float, Double, String and null all fail the instanceof tests and throw the checked
        // Exception.
        if (val instanceof Byte) {
            return (Byte) val;
        } else if (val instanceof Short) {
            return ((Short) val).byteValue();
        } else if (val instanceof Integer) {
            return ((Integer) val).byteValue();
        } else if (val instanceof Long) {
            return ((Long) val).byteValue();
        } else {
            throw new Exception("Not a integer number");
        }
    }

    /**
     * Byte widens exactly, while Integer and Long keep the low 16 bits, so Integer 65537 becomes
     * 1; fractional values are not accepted.
     */
    private Short convertToShort(Object val) throws Exception {
        if (val instanceof Byte) {
            return ((Byte) val).shortValue();
        } else if (val instanceof Short) {
            return (Short) val;
        } else if (val instanceof Integer) {
            return ((Integer) val).shortValue();
        } else if (val instanceof Long) {
            return ((Long) val).shortValue();
        } else {
            throw new Exception("Not a integer number");
        }
    }

    /**
     * Long keeps the low 32 bits, so Long 4294967297 becomes 1; Byte and Short widen exactly.
     */
    private Integer convertToInteger(Object val) throws Exception {
        if (val instanceof Byte) {
            return ((Byte) val).intValue();
        } else if (val instanceof Short) {
            return ((Short) val).intValue();
        } else if (val instanceof Integer) {
            return (Integer) val;
        } else if (val instanceof Long) {
            return ((Long) val).intValue();
        } else {
            throw new Exception("Not a integer number");
        }
    }

    /**
     * Every integer box widens without loss; fractional and other values throw.
     */
    private Long convertToLong(Object val) throws Exception {
        if (val instanceof Byte) {
            return ((Byte) val).longValue();
        } else if (val instanceof Short) {
            return ((Short) val).longValue();
        } else if (val instanceof Integer) {
            return ((Integer) val).longValue();
        } else if (val instanceof Long) {
            return (Long) val;
        } else {
            throw new Exception("Not a integer number");
        }
    }

    /**
     * Only Float and Double are accepted, so Integer 5 throws; a Double outside float range such
     * as 1e40 becomes Float infinity.
     */
    private Float convertToFloat(Object val) throws Exception {
        if (val instanceof Float) {
            return (Float) val;
        } else if (val instanceof Double) {
            return ((Double) val).floatValue();
        } else {
            throw new Exception("Not a fraction number");
        }
    }

    /**
     * Float widens exactly to double; integer boxes throw, so an Integer reading cannot feed a
     * DOUBLE parameter through these builders.
     */
    private Double convertToDouble(Object val) throws Exception {
        if (val instanceof Float) {
            return ((Float) val).doubleValue();
        } else if (val instanceof Double) {
            return (Double) val;
        } else {
            throw new Exception("Not a fraction number");
        }
    }
}
