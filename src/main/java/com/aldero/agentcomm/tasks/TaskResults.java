package com.aldero.agentcomm.tasks;

import com.aldero.agentcomm.AgentException;
import com.aldero.agentcomm.msgs.MsgContentType;

/**
 * Task interface.
 *  
 *
 */
public interface TaskResults
{
    /**
     * This method returns proper task type depending on implementing class. 
     */
    TaskType getTaskType();
    
    /**
     * This method returns content type. 
     * 
     */
    MsgContentType getMsgContentType();

    /**
     * Builds the message body sent with the task results; its encoding should match
     * getMsgContentType().
     */
    String buildTaskResultsRequestMsgContent() throws AgentException;
    
    /**
     * This method returns proper task type id depending on implementing class. 
     */
    TaskId getTaskId();
    
}
