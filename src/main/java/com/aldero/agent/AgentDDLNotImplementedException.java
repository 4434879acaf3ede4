/*
 * Default exception of every AgentDDL method, marking an operation the device layer does not
 * provide; the agent skips it silently.
 */
package com.aldero.agent;

import com.aldero.agentcomm.AgentException;

public class AgentDDLNotImplementedException extends AgentException {

    public AgentDDLNotImplementedException() {
        super();
    }

    public AgentDDLNotImplementedException(String msg) {
        super(msg);
    }
    
}
