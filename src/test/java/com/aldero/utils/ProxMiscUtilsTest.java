package com.aldero.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldero.agentcomm.model.ConfigParam;
import com.aldero.agentcomm.model.ListParam;

import java.util.List;

import org.json.me.JSONArray;
import org.junit.jupiter.api.Test;

class ProxMiscUtilsTest {

    // Built anew on each poll, as the gateway does, list tables included.
    static List<ConfigParam> config(int interval, int armed, boolean forced) {
        JSONArray row = new JSONArray();
        row.put("17");
        row.put(armed);
        JSONArray table = new JSONArray();
        table.put(row);
        return List.of(new ConfigParam("50", interval), new ConfigParam("81", new ListParam(table), forced));
    }

    @Test
    void configsCompareByContent() {
        assertTrue(ProxMiscUtils.airsyncConfigsAreEqual(config(300, 1, true), config(300, 1, true)));
        assertFalse(ProxMiscUtils.airsyncConfigsAreEqual(config(300, 1, true), config(300, 0, true)));
        assertFalse(ProxMiscUtils.airsyncConfigsAreEqual(config(300, 1, true), config(300, 1, false)));
        assertFalse(ProxMiscUtils.airsyncConfigsAreEqual(config(300, 1, true), config(600, 1, true)));
    }
}
