/*
 * Power sample under the MODL cid that reuses PowerEvent's fields, tag parsing and JSON;
 * newInstance returns an empty MODL prototype.
 */
package com.brarano.base.event;

public class ModelEvent extends PowerEvent {
    public final static String MODL = "MODL";

    public ModelEvent(long ts, long meter, long phase, float watt, float var)
    {
        super(MODL, ts, meter, phase, watt, var);
    }
    protected ModelEvent(String cid)
    {
        super(cid);
    }

    @Override
    public Event newInstance()
    {
        return new ModelEvent(MODL);
    }
}
