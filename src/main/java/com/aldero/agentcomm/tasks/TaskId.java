package com.aldero.agentcomm.tasks;

import java.util.Objects;

/**
 * Identifies a task handed out by the server: its path (task_id), the DID of the target device
 * and that device's UUID. Equal by value, so the task queue can spot a task it already holds.
 */
public final class TaskId
{
    private final String id;
    private final String deviceId;
    private final String uuid;

    /**
     * No field is checked; nulls are allowed and match only nulls.
     */
    public TaskId(String id, String deviceId, String uuid)
    {
        this.id = id;
        this.deviceId = deviceId;
        this.uuid = uuid;
    }

    /**
     * The server's task_id, used as the whole request path.
     */
    public String getId()
    {
        return id;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getUUID()
    {
        return uuid;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof TaskId))
            return false;
        TaskId other = (TaskId) obj;
        // All three fields count: the same task_id for another device, or with another UUID of the
        // same device, is a different task.
        return Objects.equals(id, other.id) && Objects.equals(deviceId, other.deviceId)
                && Objects.equals(uuid, other.uuid);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields equals uses.
        return Objects.hash(id, deviceId, uuid);
    }

    @Override
    public String toString()
    {
        return "TaskId [id=" + id + ", deviceId=" + deviceId + ", uuid=" + uuid + "]";
    }
}
