package com.aldero.utils.system;

import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides methods to get statistics data for current process and system.
 *
 */
public final class SystemStatistics {

	/**
	 * Logger of this class.
	 */
	static private Logger log = LoggerFactory.getLogger(SystemStatistics.class.getName());
	
	/**
	 * Proc file with information about system memory.
	 */
	final static private String PROC_MEM_INFO_FILE = "/proc/meminfo";

	/**
	 * Hidden constructor to disallow create objects this class.
	 */
	private SystemStatistics() {
		// It is not instantiable class
	}

	/**
	 * JRE memory usage percentage.
	 * 
	 * @return Percentage of the JRE memory usage.
	 */
	static public double getJreMemUsage() {
		// Get JRE memory data
		long jreTotalMem = Runtime.getRuntime().totalMemory();
		// Both values come from the current heap size, not the maximum, so the result is relative
		// to memory already reserved.
		long jreFreeMem = Runtime.getRuntime().freeMemory();

		// Calculate memory usage
		double jreMemUsage = ((double) jreTotalMem - jreFreeMem) * 100 / jreTotalMem;

		// Example: total 200 MB and free 50 MB give 75%.
		log.trace("JRE: memUsage={}% | jreTotalMem={}B jreFreeMem={}B", jreMemUsage, jreTotalMem, jreFreeMem);

		return jreMemUsage;
	}

	/**
	 * JRE uptime.
	 * 
	 * @return Uptime value in seconds.
	 */
	static public int getJreUptime() {
		RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();

		// Milliseconds truncated to whole seconds; the int cast wraps only after about 68 years.
		return (int) (rb.getUptime() / 1000L);
	}

	/**
	 * System memory usage percentage.
	 *
	 * @return System memory usage percentage.
	 * @throws CannotGetSystemMemUsageException Throws if cannot get system memory usage.
	 */
	static public double getSystemMemUsage() throws CannotGetSystemMemUsageException  {
		// Prepare variables
		String memTotalStr = null;
		String memFreeStr = null;
		String buffersStr = null;
		String cachedStr = null;

        // Read meminfo file
		try (Scanner scan = new Scanner(new FileInputStream(PROC_MEM_INFO_FILE))) {
			while (scan.hasNextLine()) {
				String line = scan.nextLine();

				// Prefix matching also catches lines like "MemTotalX"; a later match overwrites an
				// earlier one. "Cached" does not match "SwapCached", which starts differently.
				if (line.startsWith("MemTotal")) {
					String[] split = line.split("\\s+");
					// Index 1 is the number in lines like "MemTotal:  16384 kB".
					memTotalStr = split[1];
				}
				if (line.startsWith("MemFree")) {
					String[] split = line.split("\\s+");
					memFreeStr = split[1];
				}
				if (line.startsWith("Buffers")) {
					String[] split = line.split("\\s+");
					buffersStr = split[1];
				}
				if (line.startsWith("Cached")) {
					String[] split = line.split("\\s+");
					cachedStr = split[1];
				}
			}
		} catch (Exception e) {
			// Read errors and a malformed line without a value both end up here.
			throw new CannotGetSystemMemUsageException(e.toString());
		}

		// All four values are needed, or the sum below would be incomplete.
		if (memTotalStr == null || memFreeStr == null || buffersStr == null || cachedStr == null) {
			throw new CannotGetSystemMemUsageException("Cannot get all data from file " + PROC_MEM_INFO_FILE);
		}

		// Values are in kB, so an int holds totals up to about 2 TB before parsing fails.
		int total = 0, free = 0;

		try {
			total = Integer.parseInt(memTotalStr);
			// Buffers and cache count as free, since the kernel can reclaim them.
			free = Integer.parseInt(memFreeStr) + Integer.parseInt(buffersStr) + Integer.parseInt(cachedStr);
		} catch (NumberFormatException e) {
			// An oversized value or non-numeric text is reported the same way as a read error.
			throw new CannotGetSystemMemUsageException(e.toString());
		}

		// Calculate memory usage percentage
        double memUsage = ((double) total - free) * 100 / total;

		// Example: total 1000, free 200, buffers 100, cached 200 gives 50%.
		log.trace("System: memUsage={}% | memTotal={}kb memFree={}kb buffers={}kb cached={}kb", memUsage, memTotalStr, memFreeStr, buffersStr, cachedStr);

		return memUsage;
	}

	/**
	 * System uptime.
	 * 
	 * @return System uptime in seconds.
	 * @throws CannotGetSystemUptimeException Throws if cannot get system uptime.
	 */
	static public int getSystemUptime() throws CannotGetSystemUptimeException {
        // Read uptime file
		try (Scanner scan = new Scanner(new FileInputStream("/proc/uptime"))) {
            // Reads the first field of /proc/uptime, which is seconds since boot.
            String sysUptimeStr = scan.next();
            // Drops the fraction, e.g. "3600.42" becomes "3600"; a value with no '.' makes indexOf
            // -1 and throws, which is caught below.
            sysUptimeStr = sysUptimeStr.substring(0, sysUptimeStr.indexOf('.'));
            // Only whole seconds are returned, truncated rather than rounded.
            return Integer.parseInt(sysUptimeStr);
        } catch (Exception e) {
			throw new CannotGetSystemUptimeException(e.toString());
		}
	}

}
