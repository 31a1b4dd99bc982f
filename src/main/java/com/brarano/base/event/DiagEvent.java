/*
 * Diagnostic report from a meter, holding uptime, temperature, reading counter, firmware version,
 * build time, stage, message and network addresses. EventFactory registers both DIAG and DIAG0
 * prototypes; newInstance gives a blank copy, setValues fills it from a parsed tuple, and getJson
 * or toString render it. Whether uptime and reading counter are read as hex text or as plain
 * numbers depends on the cid version parsed by Event.setValues, so that call must come first.
 */
package com.brarano.base.event;

import java.util.Map;

public class DiagEvent extends Event {

    public static final String DIAG = "DIAG";

    public DiagEvent(long ts, long meter,
                     long uptime, long temperature, long readingCounter,
                     long version, long buildTime, String stage, String msg,
                     String ip, String mac) {

        super(DIAG, ts, meter);

        this.uptime = uptime;
        this.temperature = temperature;
        this.readingCounter = readingCounter;
        this.version = version;
        this.buildTime = buildTime;
        this.stage = stage;
        this.msg = msg;
        this.ip = ip;
        this.mac = mac;
    }

    /**
     * Prototype constructor: timestamp 0 and meter -1 until setValues overwrites them.
     */
    public DiagEvent(String cid) {
        super(cid, 0, -1);
    }

    @Override
    public Event newInstance() {
        return new DiagEvent(DIAG);
    }

    /**
     * Parses a hex string, e.g. "1f" gives 31; null gives 0, and a non-String argument throws
     * ClassCastException.
     */
    public static long getHex(Object hex) {

        if (hex == null) return 0L;
        return Long.parseLong((String)hex, 16);
    }

    @Override
    public void setValues(Map<String, Object> tuple) {

        // Must run first: it sets the cid version that the hex-or-number choices below test.
        super.setValues(tuple);

        if (tuple.get("ts") != null) {
            // The raw ts value is also kept as text in dateTime, next to the numeric ts that
            // Event.setValues stored.
            this.setDateTime(tuple.get("ts").toString());
        }

        // Versioned cids such as DIAG0 send uptime as hex text; unversioned DIAG, version -1,
        // sends a number, and a missing ut ends up 0 through getLong in either case.
        if (getCidVersion() >= 0 && tuple.get("ut") != null) {
            String hex = tuple.get("ut").toString();
            if (hex != null) this.setUptime(getHex(hex));
        }
        else this.setUptime(getLong(tuple.get("ut")));

        this.setTemperature(getLong(tuple.get("t")));

        // Same split for the reading counter; with a versioned cid a missing rc gives 0 through
        // getHex.
        if (getCidVersion() >= 0)
            this.setReadingCounter(getHex(tuple.get("rc")));
        else
            this.setReadingCounter(getLong(tuple.get("rc")));


        // Optional fields are set only when present, so a tuple without them keeps the defaults: 0
        // for numbers, empty string for texts.
        if (tuple.get("ver") != null) this.setVersion(getLong(tuple.get("ver")));

        if (tuple.get("bt") != null) this.setBuildTime(getLong(tuple.get("bt")));

        if (tuple.get("st") != null) this.setStage((String)tuple.get("st"));

        if (tuple.get("msg") != null) this.setMsg(tuple.get("msg").toString());
        if (tuple.get("ip") != null) this.setIp(tuple.get("ip").toString());
        if (tuple.get("mac") != null) this.setMac(tuple.get("mac").toString());
    }

    @Override
    public String getJson() {
        // JSON is built by concatenation; only msg passes through LogEvent.escape, and a null msg
        // becomes the text "null" via String.valueOf.
        String json = "{\"cid\":\"" + getCid() + "\", ";
        json += "\"ts\":" + getTs() + ", ";
        json += "\"m\":" + getMeter() + ", ";
        json += "\"dt\":\"" + getDateTime() + "\", ";
        json += "\"ut\":" + getUptime() + ", ";
        json += "\"t\":" + getTemperature() + ", ";
        json += "\"rc\":" + getReadingCounter() + ", ";
        json += "\"ver\":" + getVersion() + ", ";
        json += "\"bt\":" + getBuildTime() + ", ";
        json += "\"msg\":\"" + LogEvent.escape(String.valueOf(getMsg())) + "\", ";
        json += "\"ip\":\"" + getIp() + "\", ";
        json += "\"mac\":\"" + getMac() + "\", ";
        json += "\"st\":\"" + getStage() + "\"";
        json += "}";
        return json;
    }

    private String dateTime;
    private long uptime;
    private long temperature;
    private long readingCounter;
    private long version;
    private long buildTime;
    private String stage = "";
    private String msg = "";
    private String ip = "";
    private String mac = "";

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public long getTemperature() {
        return temperature;
    }

    public void setTemperature(long temperature) {
        this.temperature = temperature;
    }

    public long getReadingCounter() {
        return readingCounter;
    }

    public void setReadingCounter(long readingCounter) {
        this.readingCounter = readingCounter;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long x) {
        this.version = x;
    }

    public long getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(long x) {
        this.buildTime = x;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }


    @Override
    public String toString() {

        String s = super.toString();

        // bt is rendered through tsToString, so the build time is formatted as epoch milliseconds
        // in CET.
        return s + " dt=" + this.getDateTime() + " ut=" + this.getUptime() + " t=" + this.getTemperature()
                + " rc=" + this.getReadingCounter() + " ver=" + this.getVersion() + " bt=" + tsToString(getBuildTime()) + " st=" + this.getStage()
                + " msg=" + this.getMsg() + " ip=" + this.getIp() + " mac=" + this.getMac();
    }
}
