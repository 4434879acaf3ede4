/*
 * Checked exception that InterfaceL2Rates.calculate throws when two samples cannot yield rates.
 */
package com.aldero.utils.iface;

public class CannotCalculateIfaceL2RatesException extends Exception {

    public CannotCalculateIfaceL2RatesException() {
    }

    public CannotCalculateIfaceL2RatesException(String msg) {
        super(msg);
    }
}
