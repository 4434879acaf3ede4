/*
 * Formats and parses RFC 1123-style date strings in GMT through one shared formatter, fixed to the
 * US locale so day and month names stay English. Both static synchronized methods lock on the
 * class, and the long overload wraps its millis in a Date and delegates.
 */
package com.aldero.agentcomm.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
	
	private static final String RFC1123_DATE_TIME_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";
	
	/**
	 * One shared SimpleDateFormat instance, which is not thread-safe, so its users synchronize.
	 */
	private static SimpleDateFormat dateFormatGmt = new SimpleDateFormat(RFC1123_DATE_TIME_FORMAT, Locale.US);
		
	static {
		// Without this the formatter would use the JVM default time zone, and the "GMT" label
		// would not match the printed time.
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	
	
	public static synchronized String buildGmtDateString(Date date) {
		return dateFormatGmt.format(date);
	}
	
	public static String buildGmtDateString(long timeMillis) {
		return buildGmtDateString(new Date(timeMillis));
	}
	
	
	public static synchronized Date parseGmtDateString(String dateString) throws ParseException {
		return dateFormatGmt.parse(dateString);
	}
	
}
