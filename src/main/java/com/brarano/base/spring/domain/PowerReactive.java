/*
 * Power sample extended with three reactive-power values, one per phase, read from the same entity
 * after the superclass constructor has run with it.
 */
package com.brarano.base.spring.domain;

import com.brarano.base.persistence.definition.IPowerEntity;

public class PowerReactive extends PowerBase {

    private Float var1;
    private Float var2;
    private Float var3;

    /**
     * The values are copied once, so later changes to the entity do not reach this object.
     */
    public PowerReactive(IPowerEntity powerReactiveEntity) {
        super(powerReactiveEntity);
        var1 = powerReactiveEntity.getVar1();
        var2 = powerReactiveEntity.getVar2();
        var3 = powerReactiveEntity.getVar3();
    }

    public Float getVar1() {
        return var1;
    }

    public void setVar1(Float var1) {
        this.var1 = var1;
    }

    public Float getVar2() {
        return var2;
    }

    public void setVar2(Float var2) {
        this.var2 = var2;
    }

    public Float getVar3() {
        return var3;
    }

    public void setVar3(Float var3) {
        this.var3 = var3;
    }


}
