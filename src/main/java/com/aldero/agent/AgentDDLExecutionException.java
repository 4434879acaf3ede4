/*
 * Thrown by AgentDDL implementations when a supported operation fails; the agent logs it and
 * continues.
 */
package com.aldero.agent;

import com.aldero.agentcomm.AgentException;

public class AgentDDLExecutionException extends AgentException {

    public AgentDDLExecutionException() {
        super();
    }

    public AgentDDLExecutionException(String msg) {
        super(msg);
    }
    
}
