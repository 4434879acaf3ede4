/*
 * Turns two counter samples into per-second rates over the time between them: bits for the byte
 * counters, plus packets and errors. calculate is the only way to get a populated instance. A
 * default-constructed one holds zeros and a null date.
 */
package com.aldero.utils.iface;

import java.util.Date;

public class InterfaceL2Rates {

    private Date date = null;
    private int period = 0; // In millis
    private double rxBitRate;
    private double rxPacketsRate;
    private double rxErrorsRate = 0;
    private double txBitRate;
    private double txPacketsRate;
    private double txErrorsRate;

    public InterfaceL2Rates() {
        rxPacketsRate = 0;
        rxBitRate = 0;
        txErrorsRate = 0;
        txPacketsRate = 0;
        txBitRate = 0;
    }

    public Date getDate() {
        return date;
    }

    public int getPeriod() {
        return period;
    }

    public double getRxBitRate() {
        return rxBitRate;
    }

    public double getRxPacketsRate() {
        return rxPacketsRate;
    }

    public double getRxErrorsRate() {
        return rxErrorsRate;
    }

    public double getTxBitRate() {
        return txBitRate;
    }

    public double getTxPacketsRate() {
        return txPacketsRate;
    }

    public double getTxErrorsRate() {
        return txErrorsRate;
    }

    public static InterfaceL2Rates calculate(InterfaceL2Counters curr,
                                             InterfaceL2Counters prev) throws CannotCalculateIfaceL2RatesException {

        // Both samples need dates because the time delta comes from them.
        if (curr == null || prev == null || curr.getDate() == null || prev.getDate() == null) {
            throw new CannotCalculateIfaceL2RatesException("Invalid argument(s)");
        }
        if (curr.getDate().before(prev.getDate())) {
            throw new CannotCalculateIfaceL2RatesException("Current date is before previous date");
        }

        InterfaceL2Rates rates = new InterfaceL2Rates();
        // Milliseconds between the samples; the order check above keeps this non-negative.
        long timeDelta = curr.getDate().getTime() - prev.getDate().getTime();

        // Byte counts are multiplied by 8 to give bits. Example: prev 1,000 bytes and curr 126,000
        // bytes taken 1,000 ms apart give 1,000,000 bits per second.
        rates.rxBitRate = calculateSingleRate(timeDelta, curr.getRxBytes() * 8, prev.getRxBytes() * 8);
        rates.rxPacketsRate = calculateSingleRate(timeDelta, curr.getRxPackets(), prev.getRxPackets());
        rates.rxErrorsRate = calculateSingleRate(timeDelta, curr.getRxErrors(), prev.getRxErrors());

        rates.txBitRate = calculateSingleRate(timeDelta, curr.getTxBytes() * 8, prev.getTxBytes() * 8);
        rates.txPacketsRate = calculateSingleRate(timeDelta, curr.getTxPackets(), prev.getTxPackets());
        rates.txErrorsRate = calculateSingleRate(timeDelta, curr.getTxErrors(), prev.getTxErrors());

        // The period is the gap between samples. The date is when the rates were computed, not the
        // time of either sample.
        rates.period = (int) timeDelta;
        rates.date = new Date();
        return rates;
    }

    /**
     * Scales a per-millisecond counter delta to per second by multiplying by 1000; a counter that
     * went down gives a negative rate.
     */
    private static double calculateSingleRate(long timeDelta, long curr, long prev) {
        long valueDelta = curr - prev;
        return valueDelta * 1000.0 / timeDelta;
    }

    @Override public String toString() {
        return String.format(
            "date='%s' period=%s | rxBitRate=%s rxPacketsRate=%s rxErrorsRate=%s | txBitRate=%s txPacketsRate=%s txErrorsRate=%s",
            date, period, rxBitRate, rxPacketsRate, rxErrorsRate, txBitRate, txPacketsRate, txErrorsRate);
    }
}
