/*
 * Grid reading holding usage and production values; as an IPowerBaseEntity it reports usage as its
 * watt figure.
 */
package com.brarano.base.event;

import com.brarano.base.persistence.definition.IPowerBaseEntity;

import java.beans.Transient;

public class Grid15SecEvent extends Event implements IPowerBaseEntity {

    public final static String G15S = "G15S";

    public Grid15SecEvent(String cid) {

        // setValues is not overridden, so a tuple fills only cid, ts and meter; usage and
        // production stay 0 unless set directly.
        super(cid);
    }

    @Override
    public Event newInstance() {
        return new Grid15SecEvent(G15S);
    }

    @Override
    public String getJson() {
        return null;
    }

    private float usage;

    @Transient
    public float getUsage() {
        return usage;
    }

    public void setUsage(float usage) {
        this.usage = usage;
    }

    private float production;

    @Transient
    public float getProduction() {
        return production;
    }

    public void setProduction(float production) {
        this.production = production;
    }

    @Override
    @Transient
    public Float getWatt() {
        return this.usage;
    }
}
