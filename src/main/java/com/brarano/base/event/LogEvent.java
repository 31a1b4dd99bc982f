/*
 * Log message event with a level and a text, built either by the full constructor or as an empty
 * prototype from newInstance that setValues fills. getJson escapes the message into ASCII-only
 * JSON but writes the level as is.
 */
package com.brarano.base.event;

import java.util.Map;

public class LogEvent extends Event {

    public final static String LOGG = "LOGG";
    private String level;
    private String message;

    public LogEvent(long ts, long meter, String level, String message) {
        super(LOGG, ts, meter);
        this.level = level;
        this.message = message;
    }

    public LogEvent(String cid) {
        super(cid);
    }

    @Override
    public Event newInstance() {
        return new LogEvent(LOGG);
    }

    @Override
    public void setValues(Map<String, Object> tag) {
        super.setValues(tag);
        // The casts require String values; any other type in the map throws ClassCastException.
        setLevel((String) tag.get("level"));
        setMessage((String) tag.get("message"));
    }


    /**
     * Backslashes are doubled first so the escapes added afterwards are not doubled again. Any
     * remaining character outside printable ASCII becomes '?'. Example: a, quote, b, newline
     * becomes a\"b\n. A null argument throws NullPointerException, so getJson needs a message.
     */
    public static String escape(String jsString) {
        jsString = jsString.replace("\\", "\\\\");
        jsString = jsString.replace("\"", "\\\"");
        jsString = jsString.replace("\b", "\\b");
        jsString = jsString.replace("\f", "\\f");
        jsString = jsString.replace("\n", "\\n");
        jsString = jsString.replace("\r", "\\r");
        jsString = jsString.replace("\t", "\\t");
        jsString = jsString.replace("/", "\\/");
        jsString = jsString.replaceAll("[^\\x20-\\x7E]", "?");
        return jsString;
    }


    @Override
    public String getJson() {
        String msg = escape(getMessage());
        String json = "{\"cid\":\"" + getCid() + "\", ";
        json += "\"ts\":" + getTs() + ", ";
        json += "\"meter\":" + getMeter() + ", ";

        // The level is inserted without escaping.
        json += "\"level\":\"" + getLevel() + "\", ";
        json += "\"message\":\"" + msg + "\"}";
        return json;
    }


    public String getLevel()
    {
        return level;
    }

    public void setLevel(String level)
    {
        this.level = level;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public String toString() {
        return super.toString() + "level=" + getLevel() + "msg=" + getMessage();
    }
}
