package com.aldero.agent.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldero.agent.AgentDDLExecutionException;
import com.aldero.agent.DeviceManager;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.DeviceStatus;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.model.UpgradeStatus;
import com.aldero.agentcomm.tasks.TaskId;

import org.junit.jupiter.api.Test;

class TaskCommandUpgradeFirmwareTest {

    private static AgentResponse details(String json) {
        AgentResponse resp = new AgentResponse();
        resp.setContent(json);
        return resp;
    }

    @Test
    void detailsNeedAllSixFieldsAndAnUpgradeInProgressRefusesAnother() throws Exception {
        // The device is registered before the task is built; deinit in finally keeps the singleton
        // from leaking into other tests.
        DeviceInfo gw = new DeviceInfo("gw-1", "gw", 0x80173, 12);
        gw.setUUID("u-gw");
        DeviceStatus dev = new DeviceStatus(gw, true);
        DeviceManager.getInstance().add(dev);
        try {
            TaskCommandUpgradeFirmware task = new TaskCommandUpgradeFirmware(new TaskId("/8/tasks/1", "gw-1", "u-gw"), null);
            String full = "{\"assignment_id\":5,\"module\":\"agent\",\"type\":\"app\",\"url\":\"http://h/p.zip\",\"size\":10,\"signature\":\"ab\"}";
            // Dropping signature alone makes the details malformed.
            assertThrows(AgentMalformedMsgException.class, () -> task.parseTaskDetailsResponseMsg(details(full.replace(",\"signature\":\"ab\"", ""))));
            // The only "10" in the body is the size, so this turns it into a string.
            assertThrows(AgentMalformedMsgException.class, () -> task.parseTaskDetailsResponseMsg(details(full.replace("10", "\"ten\""))));
            // The full details must parse before executeTask.
            task.parseTaskDetailsResponseMsg(details(full));

            // the status the last sync saw decides; the agent (and so the DDL) is not reached
            dev.setLastUpgradeStatus(UpgradeStatus.IN_PROGRESS);
            dev.setUpgradeStatusReported(true);
            AgentDDLExecutionException e = assertThrows(AgentDDLExecutionException.class, task::executeTask);
            assertEquals("another upgrade process is still in progress", e.getMessage());
            // The reported flag stays set because executeTask stops before touching the device.
            assertTrue(dev.getUpgradeStatusReported());
        } finally {
            DeviceManager.deinit();
        }
    }
}
