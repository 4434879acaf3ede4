package com.aldero.agent.tasks;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aldero.agent.DeviceManager;
import com.aldero.agentcomm.AgentMalformedMsgException;
import com.aldero.agentcomm.AgentResponse;
import com.aldero.agentcomm.DeviceStatus;
import com.aldero.agentcomm.model.DeviceInfo;
import com.aldero.agentcomm.tasks.TaskId;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskDetailsParsingTest {

    private static final String DATE = "Tue, 3 Jun 2025 09:05:01 GMT";

    @Test
    void detailsLackingWhatTheTaskNeedsAreMalformed() throws Exception {
        // The task commands use the device in DeviceManager; deinit in finally clears it for other
        // tests.
        DeviceInfo gw = new DeviceInfo("gw-1", "gw", 0x80173, 14);
        gw.setUUID("u-1");
        DeviceManager.getInstance().add(new DeviceStatus(gw, true));
        TaskId id = new TaskId("/8/tasks/1", "gw-1", "u-1");
        try {
            // Each body lacks or mistypes one field its command needs; in the logs case, begin and
            // end are well-formed, so only priority fails.
            Map<TaskCommand, String> malformed = Map.of(
                    new TaskCommandGetParameters(id, null), "{\"command\":\"get_parameters\",\"parameters\":[{}]}",
                    new TaskCommandGetAlarms(id, null), "{\"command\":\"get_alarms\",\"alarms\":[{\"id\":\"20\"}]}",
                    new TaskCommandSetParameters(id, null), "{\"command\":\"set_parameters\",\"parameters\":[{\"id\":\"50\"}]}",
                    new TaskCommandGetLogs(id, null), "{\"begin\":\"" + DATE + "\",\"end\":\"" + DATE + "\",\"priority\":\"loud\"}",
                    new TaskCommandGetUpgradeDetails(id, null), "{\"command\":\"get_upgrade_details\",\"assignment_id\":\"first\"}",
                    new TaskCommandExecCommand(id, null), "{\"command\":\"exec_command\",\"output\":\"http://127.0.0.1/o\"}");
            for (Map.Entry<TaskCommand, String> e : malformed.entrySet()) {
                AgentResponse resp = new AgentResponse();
                resp.setContent(e.getValue());
                // The body is passed as the failure message, so a failing entry names itself.
                assertThrows(AgentMalformedMsgException.class, () -> e.getKey().parseTaskDetailsResponseMsg(resp), e.getValue());
            }
        } finally {
            DeviceManager.deinit();
        }
    }
}
