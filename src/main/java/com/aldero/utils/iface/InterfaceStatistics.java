/*
 * Tracks one interface by name. Each updateL2Stats call reads the interface's statistics from
 * Linux sysfs and keeps the latest two counter samples and the rates between them. Rates exist
 * only after two successful updates, and the getters throw while their value is missing.
 */
package com.aldero.utils.iface;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfaceStatistics {

    private static Logger log = LoggerFactory.getLogger(InterfaceStatistics.class.getName());

    private final String name;
    private InterfaceL2Counters currL2Counters;
    private InterfaceL2Counters prevL2Counters;
    private InterfaceL2Rates l2Rates;

    public InterfaceStatistics(String name) {
        this.name = name;
        currL2Counters = null;
        prevL2Counters = null;
        l2Rates = null;
    }

    public String getName() {
        return name;
    }

    public InterfaceL2Counters getL2Counters() throws IfaceL2CountersNotAvailableException {
        if (currL2Counters != null) {
            return currL2Counters;
        }
        throw new IfaceL2CountersNotAvailableException(String.format("Iface %s L2 counters are not available", name));
    }

    public InterfaceL2Rates getL2Rates() throws IfaceL2RatesNotAvailableException {
        if (l2Rates != null) {
            return l2Rates;
        }
        throw new IfaceL2RatesNotAvailableException(String.format("Iface %s L2 rates are not available", name));
    }

    public void printStats() {
        log.debug("Iface {} L2 counters: {}", name, currL2Counters);
        log.debug("Iface {} L2 rates: {}", name, l2Rates);
    }

    public void updateL2Stats() {

        log.debug("Updating iface {} L2 stats", name);

        // All six reads must succeed before any field changes. One failed read leaves the previous
        // counters and rates intact and is only logged.
        try {
            InterfaceL2Counters tmp = new InterfaceL2Counters();
            tmp.setRxBytes(getIfaceLongStatistics("rx_bytes"));
            tmp.setRxPackets(getIfaceLongStatistics("rx_packets"));
            tmp.setRxErrors(getIfaceLongStatistics("rx_errors"));
            tmp.setTxBytes(getIfaceLongStatistics("tx_bytes"));
            tmp.setTxPackets(getIfaceLongStatistics("tx_packets"));
            tmp.setTxErrors(getIfaceLongStatistics("tx_errors"));
            tmp.updateDate();

            // Shifting before assigning keeps prev one sample behind curr. On the first update
            // prev is null, so calculate throws and the rates stay null.
            prevL2Counters = currL2Counters;
            currL2Counters = tmp;

            try {
                l2Rates = InterfaceL2Rates.calculate(currL2Counters, prevL2Counters);
            } catch (CannotCalculateIfaceL2RatesException e) {
                log.debug("Cannot calculate L2 rates for iface {}: {}", name, e.getMessage());
                // Clearing here stops stale rates from being reported after a failed calculation.
                l2Rates = null;
            }
        } catch (Exception e) {
            log.debug("Cannot update L2 stats for iface {}: {}", name, e.toString());
        }
        printStats();
    }

    /**
     * Reads the first whitespace-separated long from the file. A missing interface gives
     * FileNotFoundException, and unparsable content gives a Scanner exception; updateL2Stats
     * catches both. The try-with-resources closes the Scanner and the stream under it.
     */
    private long getIfaceLongStatistics(String file) throws FileNotFoundException {
        String path = String.format("/sys/class/net/%s/statistics/%s", name, file);
        try (Scanner sc = new Scanner(new FileInputStream(path))) {
            return sc.nextLong();
        }
    }
}
