package com.aldero.agentcomm.msgs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.aldero.agentcomm.AgentMode;
import com.aldero.agentcomm.DeviceStatus;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.model.UpgradeStatus;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LastUpgradeStatusTest {

    @Test
    void onlyAFinalStatusNotYetReportedIsSent() throws Exception {
        DeviceInfo gw = new DeviceInfo("gw-1", "gw", 0x80173, 12);
        gw.setUUID("u-gw");
        DeviceStatus dev = new DeviceStatus(gw, true);
        AgentSyncStatusAMsg msg = new AgentSyncStatusAMsg(List.of(dev), AgentSyncStatusAMsgTest.comm(AgentMode.SINGLE_DEVICE, gw));
        // Every enum value is tried. Only OK and ERROR count as final and add last_upgrade_status;
        // the rest leave it out. The third argument names the value that failed.
        for (UpgradeStatus s : UpgradeStatus.values()) {
            dev.setLastUpgradeStatus(s);
            msg.prepareRequestMsg();
            JSONObject status = new JSONObject(msg.getContent()).getJSONObject("status");
            boolean sent = s == UpgradeStatus.OK || s == UpgradeStatus.ERROR;
            assertEquals(sent ? s.toString() : null, status.optString("last_upgrade_status", null), s.toString());
        }
        // Once the status is marked reported, the field is left out whatever the last value was.
        dev.setUpgradeStatusReported(true);
        msg.prepareRequestMsg();
        assertFalse(new JSONObject(msg.getContent()).getJSONObject("status").has("last_upgrade_status"));
    }
}
