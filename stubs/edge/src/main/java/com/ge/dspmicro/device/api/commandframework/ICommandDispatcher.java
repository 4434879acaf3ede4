/*
 * Stand-in for the edge runtime's command dispatcher service interface (com.ge.dspmicro, not to be
 * had here).
 */
package com.ge.dspmicro.device.api.commandframework;

import java.net.URL;

public interface ICommandDispatcher {
    /** Runs the command, sends its output to the output URL and fills failureReason on failure. */
    CommandStatus dispatchCommand(String command, URL output, StringBuffer failureReason);
}
