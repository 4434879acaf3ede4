/*
 * Takes a snapshot of the cumulative CPU time counters from the aggregate "cpu" line of Linux
 * /proc/stat. getNewStats() is the only way to build an instance. Any read or parse failure is
 * rethrown as CannotGetCpuStatsException, carrying the original exception's text. Because the
 * counters accumulate since boot, a usage figure needs the difference of two snapshots.
 */
package com.aldero.osgiagent.impl;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpuStats {
	private static final Logger log = LoggerFactory.getLogger(CpuStats.class);
	
	public static class CannotGetCpuStatsException extends Exception {
		public CannotGetCpuStatsException() {
			super();
		}
		
		public CannotGetCpuStatsException(String msg) {
			super(msg);
		}
	}
	
	private long user;
	private long nice;
	private long system;
	private long idle;
	private long iowait;
	private long irq;
	private long softIrq;
	
	private CpuStats() {
		
	}
	
	public static CpuStats getNewStats() throws CannotGetCpuStatsException {
		CpuStats cpu = new CpuStats();
		
		try {
			List<String> lines = FileUtils.readLines(new File("/proc/stat"));
			
			// Only the first line (aggregate "cpu" counters) is examined
			Iterator<String> it = lines.iterator();
			if (it.hasNext()) {
				String line = it.next();
				// If the first line is not the aggregate line, or it has fewer than eight fields,
				// no exception is raised and every counter stays 0.
				if (line.startsWith("cpu ")) {
					// StringUtils.split merges adjacent spaces, so the double space after "cpu"
					// gives no empty token and index 0 holds "cpu".
					String[] splitted = StringUtils.split(line, ' ');
					
					if (splitted.length >= 8) {
						cpu.user = Long.parseLong(splitted[1].trim());
						cpu.nice = Long.parseLong(splitted[2].trim());
						cpu.system = Long.parseLong(splitted[3].trim());
						cpu.idle = Long.parseLong(splitted[4].trim());
						cpu.iowait = Long.parseLong(splitted[5].trim());
						cpu.irq = Long.parseLong(splitted[6].trim());
						cpu.softIrq = Long.parseLong(splitted[7].trim());
					}
				}
			}
			
		} catch (Exception e) {
			// Catching Exception also covers the NumberFormatException from a malformed counter.
			throw new CannotGetCpuStatsException(e.toString());
		}
		
		return cpu;
	}

	public long getUser() {
		return user;
	}

	public long getNice() {
		return nice;
	}

	public long getSystem() {
		return system;
	}

	public long getIdle() {
		return idle;
	}

	public long getIowait() {
		return iowait;
	}

	public long getIrq() {
		return irq;
	}

	public long getSoftIrq() {
		return softIrq;
	}

	@Override
	public String toString() {
		return String.format("CpuStats [user=%s, nice=%s, system=%s, idle=%s, iowait=%s, irq=%s, softIrq=%s]", user,
				nice, system, idle, iowait, irq, softIrq);
	}
}
