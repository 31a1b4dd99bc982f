/*
 * Converts between epoch milliseconds, formatted strings and Date or Time objects. Display
 * formatting goes through toLocalDateTime, which renders the instant as CET wall-clock time.
 * Parsing accepts either a zone the caller names or the UTC-based ISO 8601 form. Null or
 * unparsable input yields 0 instead of throwing.
 */
package com.brarano.base.spring;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeStamp {
	private static final WaLogger logger = new WaLogger(TimeStamp.class);
	/**
	 * These patterns put a space between seconds and milliseconds, e.g. 2017-10-21 20:13:28 897,
	 * the same form that fromString parses.
	 */
	private static final DateTimeFormatter dfFull = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS");
	private static final DateTimeFormatter dfTime = DateTimeFormatter.ofPattern("HH:mm:ss SSS");
	private static final DateTimeFormatter dfTimeNoMills = DateTimeFormatter.ofPattern("HH:mm:ss");
	
	private TimeStamp() {}
	
	public static String toStringFull(long ts) {
		LocalDateTime date = toLocalDateTime(ts);
		return dfFull.format(date);
	}
	public static String toStringTime(long ts) {
		LocalDateTime date = toLocalDateTime(ts);
		return dfTime.format(date);
	}
	public static String toStringTimeNoMills(long ts) {
		LocalDateTime date = toLocalDateTime(ts);
		return dfTimeNoMills.format(date);
	}	
	public static LocalDateTime toLocalDateTime(long ts) {
		// Shifts the instant into CET and then drops the zone, so the result holds the CET wall
		// time.
		return Instant.ofEpochMilli(ts).atZone(ZoneId.of("UTC")).withZoneSameInstant(ZoneId.of("CET")).toLocalDateTime(); //must be CET time
	}
	public static String durationToString(long millis, boolean dateAndTime) {
		Date date = new Date(millis);
		// Formatting in UTC keeps any zone offset out, so 3723004 ms gives 01:02:03.004; spans of
		// a day or more wrap around.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(date);
	}
	
	/**
	 * Get epoch from a string in the given time zone i.e. "2017-10-21 20:13:28 897"
	 */
	public static long fromString(String timestamp, String timeZone) {
		if (timestamp == null) return 0;
		try {
			logger.debug("fromString: " + timestamp);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
			sdf.setTimeZone( TimeZone.getTimeZone(timeZone) );
			return sdf.parse(timestamp).getTime();
		} catch(ParseException e) {
			logger.error(e.toString());
			return 0;
		}		
	}
	/**
	 * Convert a timestamp to a different local. i.e. fromDate UTC to CET.
	 */
	public static Date convertDate(Date dateFrom, String fromTimeZone, String toTimeZone) throws ParseException {
		final String pattern = "yyyy/MM/dd HH:mm:ss";
		SimpleDateFormat sdfFrom = new SimpleDateFormat(pattern);
		sdfFrom.setTimeZone(TimeZone.getTimeZone(fromTimeZone));
		SimpleDateFormat sdfTo = new SimpleDateFormat(pattern);
		sdfTo.setTimeZone(TimeZone.getTimeZone(toTimeZone));
		// Formats the date as wall time in toTimeZone and reads that text back as if it were in
		// fromTimeZone; e.g. 12:00 UTC converted from UTC to CET in winter becomes 13:00 UTC. The
		// pattern drops the milliseconds.
		return sdfFrom.parse(sdfTo.format(dateFrom));
	}

	private static final SimpleDateFormat sdf8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	private static final SimpleDateFormat sdf8601noMills = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		// the Z of both patterns stands for UTC
		sdf8601.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf8601noMills.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Get epoch from a string i.e. "2017-10-21T20:13:28.897Z"
	 * Or it could be without milliseconds
	 */
	public static long fromString8601(String timestamp) {
		if (timestamp == null) return 0;
		try {
			logger.debug("fromString8601: " + timestamp);
			// The millisecond pattern fails on input like 2017-10-21T20:13:28Z, which then falls
			// through to the second pattern.
			Date dt = sdf8601.parse(timestamp);
			return dt.getTime();
		} catch(ParseException e) {
			// tried again below without milliseconds
		}
		try {
			logger.debug("fromString8601noMills: " + timestamp);
			Date dt = sdf8601noMills.parse(timestamp);
			return dt.getTime();
		} catch(ParseException e) {
			logger.error(e.toString());
		}
		return 0;
	}

	public static int getHourOfDay(long ts) {
		Date dateTime = new Date(ts);
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		// The zone is set after setTime; the Calendar keeps the same instant and reports the hour
		// as seen in CET.
		cal.setTimeZone(TimeZone.getTimeZone("CET"));
		return cal.get(Calendar.HOUR_OF_DAY);
	}
	public static Time getSqlTime(long ts) {
		Date dateTime = new Date(ts);
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		cal.setTimeZone(TimeZone.getTimeZone("CET"));
		return new Time(cal.getTimeInMillis());
	}
}
