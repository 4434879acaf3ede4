/*
 * Checked exception thrown by InterfaceStatistics.getL2Rates while no computed rates are held.
 */
package com.aldero.utils.iface;

public class IfaceL2RatesNotAvailableException extends Exception {

    public IfaceL2RatesNotAvailableException() {
    }

    public IfaceL2RatesNotAvailableException(String msg) {
        super(msg);
    }
}
