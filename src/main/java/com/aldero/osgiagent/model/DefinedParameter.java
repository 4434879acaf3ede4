package com.aldero.osgiagent.model;

import static com.aldero.osgiagent.model.ParameterDefinition.Type.*;

import com.aldero.osgiagent.model.ParameterDefinition.Type;

/**
 * Well-known device parameters of the OSGi API; the capfiles map device parameters onto them.
 * The ids are the OSGi ids and must be unique. The capfiles of the SENSOR_X family also use them
 * as AMP ids on the device side; they follow the AMP ids of the SAM W25 and SAM R21 firmware.
 * Writable are only the parameters whose capfile entries validate values.
 * No constant may be named like a ParamType constant (STRING, INTEGER, LIST...), since the
 * capfiles import both statically.
 */
public enum DefinedParameter {

    //                          id      type        read-only
    WIFI_SSID                   (1001,  STRING,     true),
    /**
     * Writable (false in the third column) are only WIFI_AUTH_MODE, LED_STATE, ACTIVE_FIRMWARE,
     * REPORTING_INTERVAL, GT202_LED_STATE and SAM_W25_LED_STATE; making one writable needs a
     * capfile entry that validates its values.
     */
    WIFI_AUTH_MODE              (1002,  INT,        false),
    WIFI_GW                     (1003,  STRING,     true),
    LED_STATE                   (1004,  INT,        false),
    WIFI_IP_ADDRESS             (1005,  STRING,     true),
    WIFI_MAC_ADDRESS            (1006,  STRING,     true),
    DEVICE_ID                   (1007,  STRING,     true),
    SERIAL_NO                   (1008,  STRING,     true),
    WIFI_DRIVER_VER             (1009,  STRING,     true),
    WIFI_CHIP_FIRMWARE_VER      (1010,  STRING,     true),
    WIFI_CHIP_ID                (1011,  STRING,     true),
    WIFI_MASK                   (1012,  STRING,     true),
    BOARD_ID                    (1013,  STRING,     true),
    WIFI_CHANNEL                (1014,  BYTE,       true),
    /**
     * Ids jump between groups (1014 to 1020, 1041 to 1050); the compiler does not check
     * uniqueness, so check a new id against the whole list, statistics included.
     */
    ACTIVE_FIRMWARE             (1020,  INT,        false),
    REPORTING_INTERVAL          (1030,  INT,        false),
    AGENT_VERSION               (1031,  STRING,     true),
    MESH_ADDRESS                (1040,  STRING,     true),
    SHORT_ADDRESS               (1041,  SHORT,      true),
    ETH_IP_ADDRESS              (1050,  STRING,     true),
    RF_CHANNEL                  (1061,  BYTE,       true),
    OS_VENDOR_VER               (1100,  STRING,     true),
    HOST_VER                    (1101,  STRING,     true),
    TARGET_VER                  (1102,  STRING,     true),
    WLAN_VER                    (1103,  STRING,     true),
    ABI_VER                     (1104,  STRING,     true),
    /**
     * Vendor variants have their own id and type: GT202_WIFI_AUTH_MODE is a read-only STRING,
     * while WIFI_AUTH_MODE is a writable INT.
     */
    GT202_WIFI_AUTH_MODE        (1105,  STRING,     true),
    GT202_LED_STATE             (1106,  BYTE,       false),
    MEDIATEK_WIFI_AUTH_MODE     (1107,  BYTE,       true),
    SAM_W25_WIFI_AUTH_MODE      (1108,  BYTE,       true),
    SAM_W25_LED_STATE           (1109,  BYTE,       false),

    // statistics
    KEY_STATE                   (102,   BYTE,       true),
    TEMPERATURE                 (103,   FLOAT,      true),
    LIGHT_SENSOR                (105,   INT,        true),
    RSSI                        (106,   BYTE,       true),
    /**
     * LIGHT_SENSOR_SHORT has its own id (107) and SHORT type; LIGHT_SENSOR (105) stays INT.
     */
    LIGHT_SENSOR_SHORT          (107,   SHORT,      true),
    ILLUMINANCE                 (108,   FLOAT,      true),
    BNO055_ROL                  (110,   INT,        true),
    BNO055_PITCH                (111,   INT,        true),
    BNO055_HEADING              (112,   INT,        true),
    GT202_KEY1_STATE            (113,   BYTE,       true),
    GT202_KEY2_STATE            (114,   BYTE,       true),
    ACCEL_X                     (123,   INT,        true),
    ACCEL_Y                     (124,   INT,        true),
    ACCEL_Z                     (125,   INT,        true),
    MAGNETO_X                   (126,   INT,        true),
    MAGNETO_Y                   (127,   INT,        true),
    MAGNETO_Z                   (128,   INT,        true),
    GYROSCOPE_X                 (129,   INT,        true),
    GYROSCOPE_Y                 (130,   INT,        true),
    GYROSCOPE_Z                 (131,   INT,        true),
    /**
     * The _FLOAT variants are 100 above their INT counterparts, e.g. ACCEL_X 123 and ACCEL_X_FLOAT
     * 223.
     */
    ACCEL_X_FLOAT               (223,   FLOAT,      true),
    ACCEL_Y_FLOAT               (224,   FLOAT,      true),
    ACCEL_Z_FLOAT               (225,   FLOAT,      true),
    MAGNETO_X_FLOAT             (226,   FLOAT,      true),
    MAGNETO_Y_FLOAT             (227,   FLOAT,      true),
    MAGNETO_Z_FLOAT             (228,   FLOAT,      true),
    GYROSCOPE_X_FLOAT           (229,   FLOAT,      true),
    GYROSCOPE_Y_FLOAT           (230,   FLOAT,      true),
    GYROSCOPE_Z_FLOAT           (231,   FLOAT,      true),
    /**
     * MEDIATEK_STAT_n has id 500 + n, n from 1 to 10.
     */
    MEDIATEK_STAT_1             (501,   SHORT,      true),
    MEDIATEK_STAT_2             (502,   SHORT,      true),
    MEDIATEK_STAT_3             (503,   SHORT,      true),
    MEDIATEK_STAT_4             (504,   SHORT,      true),
    MEDIATEK_STAT_5             (505,   SHORT,      true),
    MEDIATEK_STAT_6             (506,   SHORT,      true),
    MEDIATEK_STAT_7             (507,   SHORT,      true),
    MEDIATEK_STAT_8             (508,   SHORT,      true),
    MEDIATEK_STAT_9             (509,   SHORT,      true),
    MEDIATEK_STAT_10            (510,   SHORT,      true);

    /**
     * Built once per constant and shared by every caller.
     */
    public final ParameterDefinition definition;

    private DefinedParameter(int id, Type type, boolean readonly) {
        // name() already works here and gives the constant's name, so renaming a constant renames
        // the parameter in the OSGi API.
        this.definition = new ParameterDefinition(id, name(), type, readonly);
    }
}
