/*
 * Snapshot of one reading with timestamp, relay number, on/off status, power, temperature and
 * state of charge, copied from an IPowerSingle with the text status reduced to 1 or 0.
 */
package com.brarano.base.spring.domain;

import com.brarano.base.persistence.definition.IPowerSingle;

public class PowerSingle {

    private Long ts;
    private int relay;
    private int status;
    private Float watt;
    private Float temp;
    private Float soc;

    public PowerSingle(IPowerSingle powerSingleEntity) {
        ts = powerSingleEntity.getTs();
        watt = powerSingleEntity.getWatt();
        relay = powerSingleEntity.getRelay();
        temp = powerSingleEntity.getTemp();
        // Any status containing ON maps to 1 and anything else to 0, e.g. ON gives 1 and OFF gives
        // 0; a null status throws NullPointerException.
        status = powerSingleEntity.getStatus().contains("ON") ? 1 : 0;
        soc = powerSingleEntity.getSoc();
    }

    public Long getId() {
        return ts;
    }

    public void setId(Long id) {
        this.ts = id;
    }

    public Float getWatt() {
        return watt;
    }

    public void setWatt(Float watt) {
        this.watt = watt;
    }

    public Float getTemp() {
        return temp;
    }

    public void setTemp(Float temp) {
        this.temp = temp;
    }

    /**
     * relay and status are stored as int, so passing null to the Integer setters throws on
     * unboxing.
     */
    public Integer getRelay() {
        return relay;
    }

    public void setRelay(Integer relay) {
        this.relay = relay;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Float getSoc() {
        return soc;
    }

    public void setSoc(Float soc) {
        this.soc = soc;
    }
}
