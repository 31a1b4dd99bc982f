/*
 * Flat record that joins one hint event with the slope event matched to it, plus the cluster flags
 * anomaly and largest and a similarity score. It is built either from live HintEvent and
 * SlopeEvent objects or from a parsed JSON map. Only the first path fills the local max/min watt
 * and var fields and their offsets. The JSON path leaves those at 0 unless the nullable setters
 * are called afterwards. toString and the static tsToString render a short readable line with a
 * millisecond timestamp.
 */
package com.brarano.base.persistence;

import com.brarano.base.event.EventFactory;
import com.brarano.base.event.HintEvent;
import com.brarano.base.event.SlopeEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class DeviceHintSlopeClusterDTO {
    private long meter;
    private long device;
    private String name;

    private long ts;
    private long tsHint;
    private long type;

    private long phase;
    private float watt;
    private float var;
    private long duration;
    private long direction;

    private float localMaxWatt;
    private long localMaxWattOffset;
    private float localMinWatt;
    private long localMinWattOffset;
    private float localMaxVar;
    private long localMaxVarOffset;
    private float localMinVar;
    private long localMinVarOffset;

    private boolean anomaly = false;
    private boolean largest = false;
    private long similarity;

    /**
     * Mixes both sources: ts is the slope time and tsHint the hint time. Meter, phase, power,
     * duration, direction and local extremes come from the slope, while device and type come from
     * the hint. The meter assertion is only checked when the JVM runs with assertions enabled.
     */
    public DeviceHintSlopeClusterDTO(HintEvent hint, SlopeEvent slope, boolean anomaly, boolean largest, long similarity) {
        assert(hint.getMeter() == slope.getMeter());
        this.meter = slope.getMeter();
        this.ts = slope.getTs();
        this.tsHint = hint.getTs();
        this.device = hint.getDevice();
        // The name is looked up once from the device id through EventFactory and stored as a
        // String, so a later change in that lookup does not reach this object.
        this.name = EventFactory.getDeviceName(device);
        this.type = hint.getType();
        this.phase = slope.getPhase();
        this.watt = slope.getWatt();
        this.var = slope.getVar();
        this.duration = slope.getDuration();
        this.direction = slope.getDirection();
        this.localMaxWatt = slope.getLocalMaxWatt();
        this.localMaxWattOffset = slope.getLocalMaxWattOffset();
        this.localMinWatt = slope.getLocalMinWatt();
        this.localMinWattOffset = slope.getLocalMinWattOffset();
        this.localMaxVar = slope.getLocalMaxVar();
        this.localMaxVarOffset = slope.getLocalMaxVarOffset();
        this.localMinVar = slope.getLocalMinVar();
        this.localMinVarOffset = slope.getLocalMinVarOffset();
        this.anomaly = anomaly;
        this.largest = largest;
        this.similarity = similarity;
    }

    /**
     * Only the String "true" gives true. A Boolean true, the string "TRUE" or any other type gives
     * false, and a null entry throws NullPointerException at getClass.
     */
    private boolean getBoolean(Object obj) {
        if (obj.getClass().equals(String.class)) {
            return ((String) obj).equals("true");
        }
        return false;
    }
    /**
     * Expects every numeric entry as a Double, as when JSON numbers are read into an untyped map.
     * A missing key throws NullPointerException, and an Integer or Long value throws
     * ClassCastException. watt and var are narrowed from double to float.
     */
    public DeviceHintSlopeClusterDTO(Map<String, Object> json) {
        this.meter = ((Double)json.get("meter")).longValue();
        this.ts = ((Double)json.get("ts")).longValue();
        this.tsHint = ((Double)json.get("tsHint")).longValue();
        this.device = ((Double)json.get("device")).longValue();
        this.name = (String)json.get("name");
        this.type = ((Double)json.get("type")).longValue();
        this.phase = ((Double)json.get("phase")).longValue();
        this.watt = ((Double)json.get("watt")).floatValue();
        this.var = ((Double)json.get("var")).floatValue();
        this.duration = ((Double)json.get("duration")).longValue();
        this.direction = ((Double)json.get("direction")).longValue();
        this.anomaly = getBoolean(json.get("anomaly"));
        this.largest = getBoolean(json.get("largest"));
        this.similarity = ((Double)json.get("similarity")).longValue();
    }

    public long getMeter() {
        return meter;
    }

    public long getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public long getType() {
        return type;
    }

    public long getTs() {
        return ts;
    }

    public long getTsHint() {
        return tsHint;
    }

    public long getPhase() {
        return phase;
    }

    public float getWatt() {
        return watt;
    }

    public float getVar() {
        return var;
    }

    public long getDuration() {
        return duration;
    }

    public long getDirection() {
        return direction;
    }

    public float getLocalMaxWatt() {
        return localMaxWatt;
    }

    /**
     * Each local-extreme setter takes a boxed value so that an absent value can be passed. null is
     * stored as 0, so setLocalMaxWatt(null) leaves localMaxWatt at 0.0f.
     */
    public void setLocalMaxWatt(Float localMaxWatt) {
        this.localMaxWatt = localMaxWatt == null ? 0 : localMaxWatt.floatValue();
    }

    public long getLocalMaxWattOffset() {
        return localMaxWattOffset;
    }

    public void setLocalMaxWattOffset(Long localMaxWattOffset) {
        this.localMaxWattOffset = localMaxWattOffset == null ? 0L : localMaxWattOffset;
    }

    public float getLocalMinWatt() {
        return localMinWatt;
    }

    public void setLocalMinWatt(Float localMinWatt) {
        this.localMinWatt = localMinWatt == null ? 0L : localMinWatt.floatValue();
    }

    public long getLocalMinWattOffset() {
        return localMinWattOffset;
    }

    public void setLocalMinWattOffset(Long localMinWattOffset) {
        this.localMinWattOffset = localMinWattOffset == null ? 0L : localMinWattOffset;
    }

    public float getLocalMaxVar() {
        return localMaxVar;
    }

    public void setLocalMaxVar(Float localMaxVar) {
        this.localMaxVar = localMaxVar == null ? 0L : localMaxVar.floatValue();
    }

    public long getLocalMaxVarOffset() {
        return localMaxVarOffset;
    }

    public void setLocalMaxVarOffset(Long localMaxVarOffset) {
        this.localMaxVarOffset = localMaxVarOffset == null ? 0L : localMaxVarOffset;
    }

    public float getLocalMinVar() {
        return localMinVar;
    }

    public void setLocalMinVar(Float localMinVar) {
        this.localMinVar = localMinVar == null ? 0L : localMinVar.floatValue();
    }

    public long getLocalMinVarOffset() {
        return localMinVarOffset;
    }

    public void setLocalMinVarOffset(Long localMinVarOffset) {
        this.localMinVarOffset = localMinVarOffset == null ? 0L : localMinVarOffset;
    }

    public boolean getAnomaly() {
        return anomaly;
    }

    public boolean getLargest() {
        return largest;
    }

    public long getSimilarity() {
        return similarity;
    }

    /**
     * Apart from the local-extreme setters, similarity is the only field that can change after
     * construction. Meter, ts, device, type and the other core values stay as built.
     */
    public void setSimilarity(long sim) {
        this.similarity = sim;
    }

    @Override
    public String toString() {
        // Shows only ts, phase, watt, direction and type. A ts of 0 prints the current time,
        // because tsToString treats 0 as unset.
        return "ts=" + DeviceHintSlopeClusterDTO.tsToString(getTs()) + " P=" + getPhase() + " W=" + getWatt() + " dir=" + getDirection() + " type=" + getType();
    }

    /**
     * A new SimpleDateFormat per call keeps calls independent, since instances of that class are
     * not thread-safe. Formatting uses the JVM default time zone, and milliseconds follow the
     * seconds after a space. A ts of 0 is replaced with the current time, so the epoch is never
     * formatted.
     */
    public static String tsToString(long ts) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        Date d = (ts == 0) ? new Date() : new Date(ts);
        return df.format(d);
    }

}
