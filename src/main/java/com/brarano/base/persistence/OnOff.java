/*
 * Mutable record of one on/off event on a meter. It holds phase, power as watt and var, duration,
 * the assigned type and device, a confidence value and two timestamps. It is built either from a
 * parsed JSON map or from explicit values, and then exposes plain getters and setters, most of
 * them overriding IOnOff.
 */
package com.brarano.base.persistence;

import com.brarano.base.persistence.definition.IOnOff;

import java.util.Map;

public class OnOff implements IOnOff {

    private Long id;
    private Long meterId;
    private Long phase;
    private Float watt;
    private Float var;
    private Long duration;
    private Long type;
    private Long device;
    private Long confidence;
    private Long nextPhaseTs;
    private Long hintTs;

    /**
     * Every key must be present with a Double value, as when JSON numbers are read into an untyped
     * map. A missing key throws NullPointerException and any other number type throws
     * ClassCastException, so this path never leaves a field null.
     */
    public OnOff(Map<String, Object> json) {
        this.id = ((Double) json.get("id")).longValue();
        this.meterId = ((Double) json.get("meterId")).longValue();
        this.phase = ((Double) json.get("phase")).longValue();
        // watt and var are narrowed from double to float here, so very precise values are rounded.
        this.watt = ((Double) json.get("watt")).floatValue();
        this.var = ((Double) json.get("var")).floatValue();
        this.duration = ((Double) json.get("duration")).longValue();
        this.type = ((Double) json.get("type")).longValue();
        this.device = ((Double) json.get("device")).longValue();
        this.confidence = ((Double) json.get("confidence")).longValue();
        this.nextPhaseTs = ((Double) json.get("nextPhaseTs")).longValue();
        this.hintTs = ((Double) json.get("hintTs")).longValue();
    }

    /**
     * Stores the boxed arguments as given, so any field may be null when built this way, unlike
     * objects built from JSON. Callers that unbox a getter result must handle that.
     */
    public OnOff(Long id, Long meterId, Long phase, Float watt, Float var, Long duration, Long type, Long device, Long confidence, Long nextPhaseTs, Long hintTs) {
        this.id = id;
        this.meterId = meterId;
        this.phase = phase;
        this.watt = watt;
        this.var = var;
        this.duration = duration;
        this.type = type;
        this.device = device;
        this.confidence = confidence;
        this.nextPhaseTs = nextPhaseTs;
        this.hintTs = hintTs;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMeterId() {
        return meterId;
    }

    public void setMeterId(Long meterId) {
        this.meterId = meterId;
    }

    public Long getPhase() {
        return phase;
    }

    public void setPhase(Long phase) {
        this.phase = phase;
    }

    @Override
    public Float getWatt() {
        return watt;
    }

    @Override
    public void setWatt(Float watt) {
        this.watt = watt;
    }

    @Override
    public Float getVar() {
        return var;
    }

    @Override
    public void setVar(Float var) {
        this.var = var;
    }

    @Override
    public Long getDuration() {
        return duration;
    }

    @Override
    public void setDuration(Long duration) {
        this.duration = duration;
    }

    @Override
    public Long getType() {
        return type;
    }

    @Override
    public void setType(Long type) {
        this.type = type;
    }

    @Override
    public Long getDevice() {
        return device;
    }

    @Override
    public void setDevice(Long device) {
        this.device = device;
    }

    @Override
    public Long getConfidence() {
        return confidence;
    }

    @Override
    public void setConfidence(Long confidence) {
        this.confidence = confidence;
    }

    @Override
    public Long getNextPhaseTs() {
        return nextPhaseTs;
    }

    @Override
    public void setNextPhaseTs(Long nextPhaseTs) {
        this.nextPhaseTs = nextPhaseTs;
    }

    @Override
    public Long getHintTs() {
        return hintTs;
    }

    @Override
    public void setHintTs(Long hintTs) {
        this.hintTs = hintTs;
    }

}
