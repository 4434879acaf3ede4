/*
 * Holds one timestamped sample of an interface's receive and transmit byte, packet and error
 * counters, all starting at zero. Setters and updateDate are package-private, so only code in this
 * package fills a sample. InterfaceStatistics sets all six counters and then stamps the date.
 */
package com.aldero.utils.iface;

import java.util.Date;

public class InterfaceL2Counters {

    private Date date;
    private long rxBytes;
    private long rxPackets;
    private long rxErrors = 0;
    private long txBytes;
    private long txPackets;
    private long txErrors;

    public InterfaceL2Counters() {
        rxPackets = 0;
        rxBytes = 0;
        txErrors = 0;
        txPackets = 0;
        txBytes = 0;
    }

    public Date getDate() {
        return date;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getRxPackets() {
        return rxPackets;
    }

    public long getRxErrors() {
        return rxErrors;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public long getTxPackets() {
        return txPackets;
    }

    public long getTxErrors() {
        return txErrors;
    }

    /**
     * The date stays null until this runs, and InterfaceL2Rates.calculate rejects a sample without
     * one.
     */
    void updateDate() {
        date = new Date();
    }

    void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    void setRxPackets(long rxPackets) {
        this.rxPackets = rxPackets;
    }

    void setRxErrors(long rxErrors) {
        this.rxErrors = rxErrors;
    }

    void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    void setTxPackets(long txPackets) {
        this.txPackets = txPackets;
    }

    void setTxErrors(long txErrors) {
        this.txErrors = txErrors;
    }

    @Override public String toString() {
        return String.format("date='%s' | rxBytes=%s rxPackets=%s rxErrors=%s | txBytes=%s txPackets=%s txErrors=%s",
                             date, rxBytes, rxPackets, rxErrors, txBytes, txPackets, txErrors);
    }
}
