/*
 * Immutable outcome of AgentDDL.executeCommand: one of four result codes plus a message, built
 * only through create().
 */
package com.aldero.agent;

public final class CommandResultStatus {
    
    public static enum ResultCode {
        SUCCESS,
        DELIVERED,
        FAILURE,
        NOTSUPPORTED
    }
    
    public final ResultCode resultCode;
    public final String message;
    
    public static CommandResultStatus create(ResultCode code, String msg) {
        return new CommandResultStatus(code, msg);
    }
    
    private CommandResultStatus(ResultCode code, String msg) {
        resultCode = code;
        message = msg;
    }
}
