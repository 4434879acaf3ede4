package com.aldero.agentcomm.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class DateUtilTest {

    /** Dates of the status headers and get_logs go through one formatter from several threads. */
    @Test
    void formatsAndParsesFromSeveralThreadsAtOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Integer>> wrong = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                // Threads start 400 days apart and step by 1 h 1 s. 5000 steps span about 208
                // days, so no two threads share a value. Every value is a whole second.
                long base = t * 400L * 86_400_000L;
                wrong.add(pool.submit(() -> {
                    int n = 0;
                    for (int i = 0; i < 5000; i++) {
                        long ms = base + i * 3_601_000L;
                        // A mismatch is counted, not thrown, so each thread runs all 5000 round
                        // trips.
                        n += DateUtil.parseGmtDateString(DateUtil.buildGmtDateString(ms)).getTime() == ms ? 0 : 1;
                    }
                    return n;
                }));
            }
            for (Future<Integer> f : wrong) {
                assertEquals(0, f.get());
            }
        } finally {
            // shutdownNow runs even after a failed assertion, so no pool threads are left behind.
            pool.shutdownNow();
        }
    }
}
