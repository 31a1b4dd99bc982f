/*
 * Solar power sample keyed by timestamp, built from a single reading or from a three-phase entity
 * whose phase powers are summed, e.g. 1.5 + 2.0 + 0.5 gives 4.0.
 */
package com.brarano.base.spring.domain;

import com.brarano.base.persistence.definition.IPowerEntity;
import com.brarano.base.persistence.definition.IPowerSingle;

public class PowerSolar {

    private long ts;
    /**
     * Primitive float, so a sample never holds a missing watt value.
     */
    private float watt;

    public PowerSolar(IPowerSingle solarEntity) {
        this.ts = solarEntity.getTs();
        this.watt = solarEntity.getWatt();
    }

    public PowerSolar(IPowerEntity powerSolar) {
        this.ts = powerSolar.getTs();
        this.watt = powerSolar.getP1() + powerSolar.getP2() + powerSolar.getP3();
    }

    public long getId() {
        return ts;
    }

    public void setId(long id) {
        this.ts = id;
    }

    public float getWatt() {
        return watt;
    }

    public void setWatt(float watt) {
        this.watt = watt;
    }
}
