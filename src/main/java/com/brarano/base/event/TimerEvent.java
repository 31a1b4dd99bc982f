/*
 * Event whose identifier is fixed to "TIME". newInstance builds a fresh instance from that
 * identifier, and getJson yields null, so no JSON is produced.
 */
package com.brarano.base.event;

public class TimerEvent extends Event {
    public final static String TIME = "TIME";

    public TimerEvent(long ts, long meter) {
        super("TIME", ts, meter);
    }

    public TimerEvent(String cid) {
        super(cid);
    }

    @Override
    public Event newInstance() {
        return new TimerEvent("TIME");
    }

    @Override
    public String getJson() {
        return null;
    }

}
