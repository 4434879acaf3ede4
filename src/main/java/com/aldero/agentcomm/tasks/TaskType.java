/*
 * Enumerates the task kinds, each with the wire name used in messages and the content type of its
 * message content. Most kinds default to JSON_UTF8 and only GET_CAPABILITY_FILE uses ZIP_UTF8.
 * toString returns the wire name, and getEnumByName maps a wire name back to its constant.
 */
package com.aldero.agentcomm.tasks;

import com.aldero.agentcomm.msgs.MsgContentType;

public enum TaskType
{
    /**
     * TASK_ERROR has a null name, so toString falls back to the constant name and getEnumByName
     * skips it, since calling equals on its null name would throw.
     */
    TASK_ERROR(null), 
    
    GET_PARAMETERS("get_parameters"), 
    GET_CHANGED_PARAMETERS("get_changed_parameters"), 
    SET_PARAMETERS("set_parameters"), 
    
    GET_ALARMS("get_alarms"), 
    GET_LOGS("get_logs"), 
    
    UPGRADE_FIRMWARE("upgrade_firmware"), 
    GET_UPGRADE_DETAILS("get_upgrade_details"), 
    RESET_TO_FACTORY("reset_to_factory"), 
    REBOOT("reboot"), 
    
    GET_CAPABILITY_FILE("get_capability_file", MsgContentType.ZIP_UTF8), 
    
    GET_ACTIVATION_CODE("get_activation_code"), 
    GET_TOPOLOGY("get_topology"),
    GET_CHANGED_TOPOLOGY("get_changed_topology"),
    GET_REGISTRATION_DATA("get_registration_data"), 
    EXEC_COMMAND("exec_command"), 
    ADD_ROW("add_row"), 
    REMOVE_ROW("remove_row");

    private String name;
    
    private MsgContentType msgContentType;
  
    private TaskType(String name)
    {
    	// The single-argument form gives every kind except GET_CAPABILITY_FILE the JSON_UTF8
    	// content type.
    	this(name, MsgContentType.JSON_UTF8);
    }
    
    private TaskType(String name, MsgContentType msgContentType)
    {
        this.name = name;
        this.msgContentType = msgContentType;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        if (this != TASK_ERROR)
        {
            return this.name;
        }
        
        return super.toString();
    }
    
    public MsgContentType getMsgContentType()
    {
        return msgContentType;
    }

    
    /**
     * Matching is exact and case-sensitive: "reboot" yields REBOOT, while "REBOOT" or a null name
     * yields null.
     */
    public static TaskType getEnumByName(String name)
    {
        if (name == null)
        {
            return null;
        }

        for (TaskType value : TaskType.values())
        {
            if (value == TASK_ERROR)
            {
                continue;
            }
            if (value.name.equals(name))
            {
                return value;
            }
        }

        return null;
    }
}
