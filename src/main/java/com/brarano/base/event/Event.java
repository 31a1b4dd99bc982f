/*
 * Base for all event kinds: holds the four-letter cid with an optional one-digit version, a
 * timestamp in epoch milliseconds and a meter id. Subclasses supply newInstance and getJson and
 * extend setValues, which reads the shared fields from a parsed key-value tuple. Static helpers
 * turn loosely typed tuple numbers into long, float or boolean, and timestamps into CET text.
 */
package com.brarano.base.event;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public abstract class Event {

	protected Event(String cid) {

		this.setCidWithVersion(cid);
	}

	public Event(String cid, long ts, long meter) {

		this.setCidWithVersion(cid);
		this.ts = ts;
		this.meter = meter;
	}

	/**
	 * Takes the first four characters; a cid shorter than four throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getCid(String cidWithVersion) {

		return cidWithVersion.substring(0, 4);
	}

	private String cidWithVersion;

	public String getCidWithVersion() {
		return cidWithVersion;
	}

	private void setCidWithVersion(String cidWithVersion) {

		this.cid = getCid(cidWithVersion);
		this.cidWithVersion = cidWithVersion;

		this.cidVersion = getVersion(cidWithVersion);
	}

	private int cidVersion;

	/**
	 * The fifth character is read as a digit, e.g. "PWER0" gives 0 and "PWER" gives -1.
	 */
	private int getVersion(String cidWithVersion) {

		if (cidWithVersion.length() > 4) {

			return cidWithVersion.charAt(4) - '0';
		}
		else return -1;  // means, not versioned, old!!!
	}

	public abstract Event newInstance();

	public abstract String getJson();

	/**
	 * Null gives 0; Integer is widened and Double truncated, e.g. 2.9 gives 2; anything else must
	 * be a Long or the cast throws.
	 */
	public static long getLong(Object o) {
		if (o == null) return 0;
		if (o.getClass().equals(Integer.class)) return ((Integer) o).intValue();
		if (o.getClass().equals(Double.class)) return ((Double) o).longValue();
		return (long) o;
	}

	public static float getFloat(Object o) {
		if (o == null) return 0;
		if (o.getClass().equals(Integer.class)) return ((Integer) o).intValue();
		if (o.getClass().equals(Double.class)) return ((Double) o).floatValue();
		return ((Long) o).floatValue();
	}

	public static boolean getBoolean(Object o) {
		if (o == null) return false;
		if (o.getClass().equals(Boolean.class)) return (boolean) o;
		if (o.getClass().equals(Integer.class)) return ((int) o) == 0 ? false : true;
		return ((long) o) == 0L ? false : true;
	}

	public void setValues(Map<String, Object> tuple) {

		// cid and version are read again from the tuple, so a blank prototype built with the bare
		// code picks up the tuple's version; cidWithVersion keeps the value set by the
		// constructor.
		this.cid = getCid((String)tuple.get("cid"));
		this.cidVersion = getVersion((String)tuple.get("cid"));

		// A missing ts is replaced by the current time in milliseconds.
		this.ts = tuple.get("ts") == null ? System.currentTimeMillis() : getLong(tuple.get("ts"));

		// Meter id comes from the first present key among m, meter, h and home, else -1.
		Object m = tuple.get("m");
		if (m == null) m = tuple.get("meter");
		if (m == null) m = tuple.get("h");
		if (m == null) m = tuple.get("home");

		this.meter = m == null ? -1 : getLong(m);
	}

	private String cid;

	public String getCid() {
		return cid;
	}

	public int getCidVersion() {
		return cidVersion;
	}

	private long ts;

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	private long meter;

	public long getMeter() {
		return meter;
	}

	public void setMeter(long meter) {
		this.meter = meter;
	}

	@Override
	public String toString() {

		String s = getCid() +
				   " ts=" + tsToString(getTs()) +
				   " M=" + this.getMeter();

		return s;
	}

	final static private DateTimeFormatter dfFull = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS");

	public static String tsToString(long ts) {

		LocalDateTime date = toLocalDateTime(ts);
		return dfFull.format(date);
	}

	private static LocalDateTime toLocalDateTime(long ts) {

		Instant instant = Instant.ofEpochMilli(ts);
		ZonedDateTime zonedUTCDateTime = instant.atZone(ZoneId.of("UTC"));
		ZonedDateTime zonedStockholmDateTime = zonedUTCDateTime.withZoneSameInstant(ZoneId.of("CET"));
		return zonedStockholmDateTime.toLocalDateTime();
	}

}
