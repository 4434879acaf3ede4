package com.aldero.agentcomm.msgs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.aldero.agentcomm.AgentComm;
import com.aldero.agentcomm.AgentMode;
import com.aldero.agentcomm.AgentSettings;
import com.aldero.agentcomm.DeviceStatus;
import com.aldero.agentcomm.model.DeviceInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AgentSyncStatusAMsgTest {

    /**
     * Builds an AgentComm on fixed loopback settings. LastUpgradeStatusTest reuses it, so a change
     * here affects both tests.
     */
    static AgentComm comm(AgentMode mode, DeviceInfo dev) throws Exception {
        AgentSettings settings = new AgentSettings();
        settings.setServerHost("127.0.0.1");
        settings.setServerPort(8095);
        settings.setActivationCode("ABCD1234");
        return new AgentComm(mode, dev, settings);
    }

    @Test
    void bodyCarriesEachActiveDeviceWithItsUuid() throws Exception {
        DeviceInfo gw = new DeviceInfo("gw-1", "gw", 0x80173, 12);
        gw.setUUID("u-gw");
        DeviceInfo sensor = new DeviceInfo("s-1", "sensor", 0x80100, 3);
        DeviceStatus gone = new DeviceStatus(new DeviceInfo("s-2", "old", 0x80100, 3));
        gone.setIsActive(false);
        // The inactive entry is left out of the body, so three statuses give two array elements.
        List<DeviceStatus> devices = List.of(new DeviceStatus(gw, true), new DeviceStatus(sensor), gone);

        AgentSyncStatusAMsg msg = new AgentSyncStatusAMsg(devices, comm(AgentMode.CONCENTRATOR, gw));
        msg.prepareRequestMsg();
        assertEquals("/8/devices/u-gw/statusA", msg.getUri());
        // The user agent is the model id as eight hex digits, a slash, then the version: 0x80173
        // and 12 give "00080173/12".
        assertEquals("00080173/12", msg.getPropertyUserAgent());
        JSONArray body = new JSONArray(msg.getContent());
        assertEquals(2, body.length());
        JSONObject gwStatus = body.getJSONObject(0).getJSONObject("status");
        assertEquals("u-gw", gwStatus.getString("device_id"));
        assertEquals(31, gwStatus.getInt("interval"));
        JSONObject sensorStatus = body.getJSONObject(1).getJSONObject("status");
        // A device without a UUID sends user_agent in place of device_id.
        assertFalse(sensorStatus.has("device_id"));
        assertEquals("00080100/3", sensorStatus.getString("user_agent"));

        // The UUID the announcement sets on the shared DeviceInfo goes out in the next body.
        sensor.setUUID("u-s1");
        // Each prepareRequestMsg rebuilds the body from the same DeviceInfo objects, so no new
        // message is needed.
        msg.prepareRequestMsg();
        body = new JSONArray(msg.getContent());
        assertEquals("u-s1", body.getJSONObject(1).getJSONObject("status").getString("device_id"));

        // A single device sends one object, without device_id or user_agent.
        msg = new AgentSyncStatusAMsg(List.of(new DeviceStatus(gw, true)), comm(AgentMode.SINGLE_DEVICE, gw));
        msg.prepareRequestMsg();
        // Single-device mode puts "device" in the URI, concentrator mode "devices".
        assertEquals("/8/device/u-gw/statusA", msg.getUri());
        JSONObject single = new JSONObject(msg.getContent());
        assertFalse(single.getJSONObject("status").has("device_id"));
        assertEquals(0, single.getJSONArray("firmware").length());
    }
}
