/*
 * Battery power sample keyed by timestamp. It is built either from a single reading that carries a
 * state of charge, or from a three-phase entity whose phase powers are summed.
 */
package com.brarano.base.spring.domain;

import com.brarano.base.persistence.definition.IPowerEntity;
import com.brarano.base.persistence.definition.IPowerSingle;

public class PowerBattery {

    private long ts;
    private Float watt;
    private Float soc;

    public PowerBattery(IPowerSingle batteryEntity) {
        this.ts = batteryEntity.getTs();
        this.watt = batteryEntity.getWatt();
        this.soc = batteryEntity.getSoc();
    }

    public PowerBattery(IPowerEntity powerBattery) {
        this.ts = powerBattery.getTs();
        // Total over three phases, e.g. 100 + 200 + 300 gives 600; this source carries no charge
        // level, so soc stays null.
        this.watt = powerBattery.getP1() + powerBattery.getP2() + powerBattery.getP3();
        this.soc = null;
    }

    public long getId() {
        return ts;
    }

    public void setId(long id) {
        this.ts = id;
    }

    public Float getWatt() {
        return watt;
    }

    public void setWatt(Float watt) {
        this.watt = watt;
    }

    public Float getSoc() {
        return soc;
    }

    public void setSoc(Float soc) {
        this.soc = soc;
    }
}
