package com.aldero.osgiagent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.me.JSONException;
import org.junit.jupiter.api.Test;

class BootstrapInfoTest {

    /**
     * create takes the bootstrap JSON as Base64 of its UTF-8 bytes.
     */
    static String encode(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsServerDeviceAndHexModelId() {
        BootstrapInfo info = BootstrapInfo.create(encode("{\"did\":\"gw-1\",\"use_ssl\":false,\"activation_code\":\"ABCD1234\","
                + "\"server\":{\"host\":\"127.0.0.1\",\"port\":8095},\"device_model_id\":\"80173\"}"));
        assertEquals("gw-1", info.getDid());
        assertEquals("127.0.0.1", info.getHost());
        assertEquals(8095, info.getPort());
        // device_model_id is read as hex: "80173" gives 0x80173, which is 524659.
        assertEquals(0x80173, info.getDeviceModelId());
        // toString must print <HIDDEN> in place of at least one field.
        assertTrue(info.toString().contains("<HIDDEN>"));
    }

    @Test
    void missingDidOrBadModelId() {
        // did is required: without it, create throws instead of returning an object.
        assertThrows(JSONException.class, () -> BootstrapInfo.create(encode(
                "{\"use_ssl\":false,\"activation_code\":\"A\",\"server\":{\"host\":\"h\",\"port\":1}}")));
        BootstrapInfo info = BootstrapInfo.create(encode("{\"did\":\"d\",\"use_ssl\":false,\"activation_code\":\"A\","
                + "\"server\":{\"host\":\"h\",\"port\":1},\"device_model_id\":\"zz\"}"));
        // A model id that is not hex does not fail creation; it reads as 0.
        assertEquals(0, info.getDeviceModelId());
    }
}
