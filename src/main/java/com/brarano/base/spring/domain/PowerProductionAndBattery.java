/*
 * Plain value holder that pairs a meter id with its current power, display name and type label,
 * plus a state of charge that only battery entries fill in.
 */
package com.brarano.base.spring.domain;

public class PowerProductionAndBattery {


    private Long meter;
    private Float watt;
    private String name;
    private String type;
    private Float soc; // used for batteries


    /**
     * Sets every field at once; soc may be passed as null for entries that are not batteries, and
     * the setters change single fields afterwards.
     */
    public PowerProductionAndBattery(Long meter, Float watt, String name, String type, Float soc) {
        this.meter = meter;
        this.watt = watt;
        this.name = name;
        this.type = type;
        this.soc = soc;
    }

    public Long getMeter() {
        return meter;
    }

    public void setMeter(Long meter) {
        this.meter = meter;
    }

    public Float getWatt() {
        return watt;
    }

    public void setWatt(Float watt) {
        this.watt = watt;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Float getSoc() {
        return soc;
    }

    public void setSoc(Float soc) {
        this.soc = soc;
    }





}
