/*
 * Computes receive and transmit bit rates from the AMP byte counters held in AgentOsgiGlobals,
 * sampling each counter together with a wall-clock timestamp in milliseconds. The constructor
 * takes the first sample. Each update() moves the current sample into the previous one, takes a
 * new sample, and derives rates from the difference. Callers check hasValidRates() before trusting
 * getRxBitRate() and getTxBitRate().
 */
package com.aldero.osgiagent.impl;

import com.aldero.protocol.amp.AmpApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmpStatistics {
	private static Logger log = LoggerFactory.getLogger(AmpStatistics.class.getName());
	
	private class AmpCounters {
		public long ts;
		public long rxBytes;
		public long txBytes;
		
		public AmpCounters() {
			txBytes = 0;
			rxBytes = 0;
			ts = 0;
		}
		
		@Override
		public String toString() {
			return String.format("AmpCounters [ts=%s, rxBytes=%s, txBytes=%s]",
					ts, rxBytes, txBytes);
		}
	}
	
	private final AmpCounters currAmpCnt = new AmpCounters();
	private final AmpCounters prevAmpCnt = new AmpCounters();
	
	/**
	 * Stays false until an update() succeeds, and is reset to false whenever AMP is unavailable or
	 * the clock went backwards; in those cases the rate fields keep their last computed values.
	 */
	private boolean validRates;
	
	private double rxBitRate;
	private double txBitRate;
	
	private AmpStatistics() {
		AmpApi amp = AgentOsgiGlobals.getInstance().amp;
		// When AMP is absent here, the current sample stays at ts 0 with zero counters, so the
		// first successful update() measures from time zero.
		if (amp != null) {
			currAmpCnt.ts = System.currentTimeMillis();
			currAmpCnt.rxBytes = amp.getRxBytesCnt();
			currAmpCnt.txBytes = amp.getTxBytesCnt();
		}
		
		validRates = false;
	}
	
	public static AmpStatistics init() {
		return new AmpStatistics();
	}
	
	public void update() {
		AmpApi amp = AgentOsgiGlobals.getInstance().amp;
		if (amp == null) {
			log.debug("Cannot update AMP statistics");
			validRates = false;
			return;
		}
		
		prevAmpCnt.ts = currAmpCnt.ts;
		prevAmpCnt.rxBytes = currAmpCnt.rxBytes;
		prevAmpCnt.txBytes = currAmpCnt.txBytes;
		
		currAmpCnt.ts = System.currentTimeMillis();
		currAmpCnt.rxBytes = amp.getRxBytesCnt();
		currAmpCnt.txBytes = amp.getTxBytesCnt();
		
		log.debug("AMP stats counters: prev={} curr={}", prevAmpCnt, currAmpCnt);
		
		// A backward clock jump would give a negative interval, so that sample pair yields no
		// rates.
		if (currAmpCnt.ts >= prevAmpCnt.ts) {
			long timeDelta = currAmpCnt.ts - prevAmpCnt.ts;
			
			// Byte counters are converted to bits before differencing, e.g. 125000 bytes is
			// 1,000,000 bits.
			rxBitRate = calculateSingleRate(timeDelta, currAmpCnt.rxBytes * 8L, prevAmpCnt.rxBytes * 8L);
			txBitRate = calculateSingleRate(timeDelta, currAmpCnt.txBytes * 8L, prevAmpCnt.txBytes * 8L);
			
			log.debug("AMP stats rates: rxBitRate={} txBitRate={}", rxBitRate, txBitRate);
			
			validRates = true;
		} else {
			validRates = false;
		}
	}
	
	public boolean hasValidRates() {
		return validRates;
	}
	
	public double getRxBitRate() {
		return rxBitRate;
	}
	
	public double getTxBitRate() {
		return txBitRate;
	}
	
	/**
	 * Returns units per second from a millisecond interval: 1,000,000 bits over 1000 ms gives
	 * 1,000,000 * 1000.0 / 1000 = 1,000,000 bit/s.
	 */
	private static double calculateSingleRate(long timeDelta, long curr, long prev) {
		long valueDelta = curr - prev;
		return valueDelta * 1000.0 / timeDelta;
	}
}
