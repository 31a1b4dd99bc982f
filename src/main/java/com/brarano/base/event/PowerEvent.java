/*
 * Single-phase sample of active and reactive power, used directly under PWER and as the base for
 * other power events. setValues reads short or long tag keys and, for versioned cids, rescales
 * watt and derives var from scaled voltage, current and cos phi. The static helpers compute
 * reactive power, apparent power and current.
 */
package com.brarano.base.event;

import com.brarano.base.util.Utils;

import java.util.Map;

public class PowerEvent extends Event {

    public final static String PWER = "PWER";

    // p - the phase on which the value was measured, 1-3
    private long phase;
    // w - the current power level at the time of the sampling
    private float watt;
    // reactive power
    private float var;

    public PowerEvent(long ts, long meter, long phase, float watt, float var) {
        super(PWER, ts, meter);
        this.phase = phase;
        this.watt = watt;
        this.var = var;
    }

    public PowerEvent(String cid, long ts, long meter, long phase, float watt, float var) {
        super(cid, ts, meter);
        this.phase = phase;
        this.watt = watt;
        this.var = var;
    }

    public PowerEvent(String cid) {
        super(cid);
    }

    @Override
    public void setValues(Map<String, Object> tag)
    {
        super.setValues(tag);

        // The short key is tried first and the long name is the fallback; watt below does the
        // same.
        Object p = tag.get("p");
        if(p == null)
            p = tag.get("phase");
        // setPhase checks 1 to 3 only through assertions, which run only when assertions are
        // enabled.
        setPhase(getLong(p));

        Object w = tag.get("w");
        if(w == null)
            w = tag.get("watt");
        float watt = getFloat(w);
        // Unversioned cids carry no u, i and cp, so var stays 0.
        float varX100 = 0;

        // for versioned cids watt is sent scaled by 100 and var is computed from u, i and cos phi
        if (getCidVersion() >= 0) {
            watt = watt / 100.f;
            Object u = tag.get("u");
            Object i = tag.get("i");
            Object cp = tag.get("cp");
            // Worked example: w 100000, u 23000, i 500, cp 900000 gives 1000 W, 230 V, 5 A and cos
            // phi 0.9, so var is 230 * 5 * 0.4359 = 501.27, stored as 50127.
            varX100 = computeReactivePowerX100(watt, getLong(u), getLong(i), getLong(cp));
        }

        setWatt(watt);
        // Dividing the value rounded times 100 keeps var to two decimal places.
        setVar(varX100 / 100.f);
    }

    /**
     * Voltage and current arrive times 100 and cos phi times 1000000; the result is rounded to a
     * long.
     */
    private static long computeReactivePowerX100(double watt, long u100, long i100, long cp1000000) {
        double cosPhi = (double)cp1000000 / 1000000;
        double u = (double)u100/100;
        double i = (double)i100/100;
        double varX100 = computeReactivePower(watt, u, i, cosPhi);
        return Math.round(varX100 * 100);
    }

    /**
     * sin(acos(cp)) is never negative for cp in [-1, 1], and negative current is clamped to 0. A
     * cp outside that range gives NaN from Math.acos.
     */
    public static double computeReactivePower(double watt, double u, double i, double cp) {
        double phi = Math.acos(cp);
        double sinPhi = Math.sin(phi);
        i = Math.max(i, 0);
        return u * i * sinPhi;
    }

    /**
     * Below an absolute cos phi of 0.2 the watt value is returned as is, so it is not divided by a
     * near-zero number. Example: 900 W at 0.9 gives 1000 VA, at 0.1 gives 900.
     */
    public static double computeVA(double watt, double cp){
        if(Math.abs(cp) < 0.2)
            return watt;
        else
            return watt / Math.abs(cp);
    }

    /**
     * Example: 900 W at cos phi 0.9 and 230 V gives 1000 / 230 = 4.35 A; u of 0 gives infinity or
     * NaN.
     */
    public static double computeI(double watt, double u, double cp){
        double va = computeVA(watt, cp);
        return  va / u;
    }


    @Override
    public Event newInstance()
    {
        return new PowerEvent(PWER);
    }

    @Override
    public String getJson() {
        // Var is not written; only cid, ts, meter, phase and watt appear.
        String json = "{\"cid\":\"" + getCid() + "\", ";
        json += "\"ts\":" + getTs() + ", ";
        json += "\"meter\":" + getMeter() + ", ";
        json += "\"phase\":" + getPhase() + ", ";
        json += "\"watt\":" + getWatt() + "}";
        return json;
    }

    public long getPhase()
    {
        return phase;
    }

    public void setPhase(long phase)
    {
        assert phase >= 1;
        assert phase <= 3;
        this.phase = phase;
    }

    public float getWatt()
    {
        return watt;
    }

    public void setWatt(float watt)
    {
        this.watt = watt;
    }

    public float getVar() {
        return var;
    }

    public void setVar(Float var) {
        // A null var is stored as 0.
        this.var = (var == null)? 0f : var;
    }

    @Override
    public String toString()
    {
        return super.toString() + " P=" + getPhase() + " W=" + Utils.roundWatt(getWatt()) +
                " VAR=" + Utils.roundWatt(getVar());
    }
}
