package com.brarano.base.spring.domain;

import com.brarano.base.persistence.definition.IPowerEntity;

/**
 * Three-phase reading keyed by its timestamp, which is exposed as the id. The values are copied
 * unchanged and may be null.
 */
public class PowerBase {

    private long ts;
    private Float watt;
    private Float p1;
    private Float p2;
    private Float p3;

    public PowerBase(IPowerEntity powerEntity) {
        ts = powerEntity.getTs();
        watt = powerEntity.getWatt();
        p1 = powerEntity.getP1();
        p2 = powerEntity.getP2();
        p3 = powerEntity.getP3();
    }
}
