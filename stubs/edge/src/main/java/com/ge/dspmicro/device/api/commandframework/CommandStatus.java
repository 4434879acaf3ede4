/*
 * Stand-in for the edge runtime's command framework status (com.ge.dspmicro, not to be had here).
 */
package com.ge.dspmicro.device.api.commandframework;

public enum CommandStatus {
    SUCCESS, DELIVERED, FAILURE, NOTSUPPORTED
}
