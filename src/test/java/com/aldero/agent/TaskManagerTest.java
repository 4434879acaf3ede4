package com.aldero.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldero.agentcomm.tasks.TaskId;

import org.junit.jupiter.api.Test;

class TaskManagerTest {

    @Test
    void refusesTaskAlreadyQueuedOrJustTaken() {
        // A null argument suffices because no worker runs here.
        TaskManager mgr = new TaskManager(null);
        // Each status response yields new TaskId objects for the same tasks.
        assertTrue(mgr.addTask(new TaskId("/8/tasks/7", "gw-1", "u-1")));
        // A new but equal TaskId is refused, so equality goes by content, not identity.
        assertFalse(mgr.addTask(new TaskId("/8/tasks/7", "gw-1", "u-1")));
        assertTrue(mgr.addTask(new TaskId("/8/tasks/8", "gw-1", "u-1")));

        // A worker takes task 7; it is refused again within 60 s.
        mgr.markTaskAsPerformed(mgr.tasksQueue.poll());
        assertFalse(mgr.addTask(new TaskId("/8/tasks/7", "gw-1", "u-1")));
        // Task 8 is still queued, so it is refused for that reason.
        assertFalse(mgr.addTask(new TaskId("/8/tasks/8", "gw-1", "u-1")));
    }
}
