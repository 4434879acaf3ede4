/*
 * Checked exception thrown by InterfaceStatistics.getL2Counters before any sample has been read.
 */
package com.aldero.utils.iface;

public class IfaceL2CountersNotAvailableException extends Exception {

    public IfaceL2CountersNotAvailableException() {
    }

    public IfaceL2CountersNotAvailableException(String msg) {
        super(msg);
    }
}
