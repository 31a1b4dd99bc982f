/*
 * Per-phase apparent power, cos phi, voltage and current for three phases, filled from a tag map
 * by setValues. Each quantity arrives as a list of three scaled integers that is divided down to
 * floats, one entry per phase. The getters and setters fulfil IPowerAddonEntity, boxing the
 * primitive fields to Float.
 */
package com.brarano.base.event;

import com.brarano.base.persistence.definition.IPowerAddonEntity;

import java.util.ArrayList;
import java.util.Map;

public class PowerAddonEvent extends Event implements IPowerAddonEntity {

    public final static String PWAD = "PWAD";

    /**
     * The fields are primitive floats, so any quantity whose tag never arrives reads as 0.
     */
    private float va1,va2,va3;
    private float cp1,cp2,cp3;
    private float u1,u2,u3;
    private float i1,i2,i3;

    /**
     * Only the cid is set; used by newInstance, with all quantities at 0 until setValues.
     */
    public PowerAddonEvent(String cid) {super(cid);}

    @Override
    public void setValues(Map<String, Object> tuple) {
        super.setValues(tuple);

        // Each list needs at least three entries or get throws IndexOutOfBoundsException; an
        // absent key leaves that quantity unchanged.
        ArrayList<Integer> va = (ArrayList<Integer>) tuple.get("va");
        if(va != null){
            // Apparent power is sent times 100: 23456 becomes 234.56.
            setVa1(getFloat(va.get(0)) / 100); // VA1ph,
            setVa2(getFloat(va.get(1)) / 100); // VA2ph,
            setVa3(getFloat(va.get(2)) / 100); // VA3ph,
        }

        ArrayList<Integer> cp = (ArrayList<Integer>) tuple.get("cp");
        if(cp != null){
            // Cos phi is sent times 100000: 95000 becomes 0.95.
            setCP1(getFloat(cp.get(0)) / 100000); //CosPhi1ph,
            setCP2(getFloat(cp.get(1)) / 100000); //CosPhi2ph,
            setCP3(getFloat(cp.get(2)) / 100000); //CosPhi3ph,
        }

        ArrayList<Integer> u = (ArrayList<Integer>) tuple.get("u");
        if(u != null){
            // Voltage is sent times 100: 23012 becomes 230.12.
            setU1(getFloat(u.get(0)) / 100); //U1ph,
            setU2(getFloat(u.get(1)) / 100); //U2ph,
            setU3(getFloat(u.get(2)) / 100); //U3ph,
        }

        ArrayList<Integer> i = (ArrayList<Integer>) tuple.get("i");
        if(i != null){
            // Current is sent times 100: 512 becomes 5.12.
            setI1(getFloat(i.get(0)) / 100); //I1ph,
            setI2(getFloat(i.get(1)) / 100); // I2ph,
            setI3(getFloat(i.get(2)) / 100); // I3ph,
        }
    }

    @Override
    public Event newInstance() {
        return new PowerAddonEvent(PWAD);
    }

    @Override
    public String getJson() {
        return null;
    }

    @Override
    public Float getVa1() {
        return va1;
    }

    /**
     * These setters unbox their Float argument, so passing null throws NullPointerException.
     */
    @Override
    public void setVa1(Float va) {
        this.va1 = va;
    }

    @Override
    public Float getVa2() {
        return va2;
    }

    @Override
    public void setVa2(Float va) {
        this.va2 = va;
    }

    @Override
    public Float getVa3() {
        return va3;
    }

    @Override
    public void setVa3(Float va) {
        this.va3 = va;
    }

    @Override
    public Float getCP1() {
        return cp1;
    }

    @Override
    public void setCP1(Float cp) {
        this.cp1 = cp;
    }

    @Override
    public Float getCP2() {
        return cp2;
    }

    @Override
    public void setCP2(Float cp) {
        this.cp2 = cp;
    }

    @Override
    public Float getCP3() {
        return cp3;
    }

    @Override
    public void setCP3(Float cp) {
        this.cp3 = cp;
    }

    @Override
    public Float getU1() {
        return u1;
    }

    @Override
    public void setU1(Float u) {
        this.u1 = u;
    }

    @Override
    public Float getU2() {
        return u2;
    }

    @Override
    public void setU2(Float u) {
        this.u2= u;
    }

    @Override
    public Float getU3() {
        return u3;
    }

    @Override
    public void setU3(Float u) {
        this.u3= u;
    }

    @Override
    public Float getI1() {
        return i1;
    }

    @Override
    public void setI1(Float i) {
        this.i1= i;
    }

    @Override
    public Float getI2() {
        return i2;
    }

    @Override
    public void setI2(Float i) {
        this.i2= i;
    }

    @Override
    public Float getI3() {
        return i3;
    }

    @Override
    public void setI3(Float i) {
        this.i3= i;
    }
}
