/*
 * Holds one meter reading split into three phases: active and reactive power per phase, plus
 * optional apparent power, a cp value, voltage and current per phase, and converts it to and from
 * scaled integer form. setValues reads per-phase lists from a tuple map and divides by 100, or by
 * 100000 for cp. getJson and toString multiply back and truncate to long through the getXxxX100
 * helpers. The four optional groups default to zero, and zero in all twelve of them counts as
 * absent, so getJson then leaves them out. Setters for the optional values and for reactive power
 * ignore null.
 */
package com.brarano.base.event;

import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.persistence.definition.IPowerAddonEntity;
import com.brarano.base.persistence.definition.IPowerEntity;
import com.brarano.base.persistence.definition.IPowerEvent;

import java.util.ArrayList;
import java.util.Map;

public class PowerThreePhaseEvent extends Event implements IPowerEntity,IPowerAddonEntity, IPowerEvent {

	public final static String PW3P = "PW3P";
	private float watt1, watt2,watt3;
	private float var1, var2, var3;
	/**
	 * These start at 0, which hasPowerAddonEntityValue reads as not measured, so constructors that
	 * do not take them produce JSON without the va, cp, u and i arrays.
	 */
	private float va1 = 0f, va2 = 0f, va3 = 0f;
	private float cp1 = 0f, cp2 = 0f, cp3 = 0f;
	private float u1 = 0f, u2 = 0f, u3 = 0f;
	private float i1 = 0f, i2 = 0f, i3 = 0f;
	private MeterCategory category;

	/**
	 * Takes the cid from the caller, whereas the constructors without a cid fix it to PW3P. The
	 * addon values stay zero.
	 */
	public PowerThreePhaseEvent(String cid, long ts, long meter, float watt1, float watt2,float watt3, 
								float var1, float var2, float var3, MeterCategory category) {
		super(cid, ts, meter);
		this.watt1 = watt1;
		this.watt2 = watt2;
		this.watt3 = watt3;
		this.var1 = var1;
		this.var2 = var2;
		this.var3 = var3;
		this.category = category;
	}

	public PowerThreePhaseEvent(String cid, long ts, long meter, float watt1, float watt2,float watt3, 
								float var1, float var2, float var3, 
								float va1, float va2, float va3, float cp1, float cp2, float cp3, 
								float u1, float u2, float u3, float i1, float i2, float i3,
								MeterCategory category) {
		super(cid, ts, meter);
		this.watt1 = watt1;
		this.watt2 = watt2;
		this.watt3 = watt3;
		this.var1 = var1;
		this.var2 = var2;
		this.var3 = var3;
		this.va1 = va1;
		this.va2 = va2;
		this.va3 = va3;
		this.cp1 = cp1;
		this.cp2 = cp2;
		this.cp3 = cp3;
		this.u1 = u1;
		this.u2 = u2;
		this.u3 = u3;
		this.i1 = i1;
		this.i2 = i2;
		this.i3 = i3;
		this.category = category;
	}

	public PowerThreePhaseEvent(long ts, long meter, float watt1, float watt2, float watt3, float var1, float var2, float var3,
			MeterCategory category) {
		super(PW3P, ts, meter);
		this.watt1 = watt1;
		this.watt2 = watt2;
		this.watt3 = watt3;
		this.var1 = var1;
		this.var2 = var2;
		this.var3 = var3;
		this.category = category;
	}

	public PowerThreePhaseEvent(long ts, long meter, float watt1, float watt2, float watt3, float var1, float var2, float var3,
								float va1, float va2, float va3, float cp1, float cp2, float cp3, 
								float u1, float u2, float u3, float i1, float i2, float i3,
			MeterCategory category) {
		super(PW3P, ts, meter);
		this.watt1 = watt1;
		this.watt2 = watt2;
		this.watt3 = watt3;
		this.var1 = var1;
		this.var2 = var2;
		this.var3 = var3;
		this.va1 = va1;
		this.va2 = va2;
		this.va3 = va3;
		this.cp1 = cp1;
		this.cp2 = cp2;
		this.cp3 = cp3;
		this.u1 = u1;
		this.u2 = u2;
		this.u3 = u3;
		this.i1 = i1;
		this.i2 = i2;
		this.i3 = i3;
		this.category = category;
	}

	public PowerThreePhaseEvent(String cid) {
		super(cid);
	}

	@Override
	public void setValues(Map<String, Object> tuple) {
		super.setValues(tuple);

		// The w and var lists are required and must hold at least three elements, since they are
		// read without a null or size check. The va, cp, u and i lists are optional.
		@SuppressWarnings("unchecked")
		ArrayList<Integer> w = (ArrayList<Integer>) tuple.get("w");
		// Each element is in hundredths, e.g. 152300 becomes 1523.0 W.
		setP1(getFloat(w.get(0)) / 100);
		setP2(getFloat(w.get(1)) / 100);
		setP3(getFloat(w.get(2)) / 100);
		
		@SuppressWarnings("unchecked")
		ArrayList<Integer> var = (ArrayList<Integer>) tuple.get("var");
		setVar1(getFloat(var.get(0)) / 100);
		setVar2(getFloat(var.get(1)) / 100);
		setVar3(getFloat(var.get(2)) / 100);
		
		@SuppressWarnings("unchecked")
		ArrayList<Integer> va = (ArrayList<Integer>) tuple.get("va");
		if(va != null){
			setVa1(getFloat(va.get(0)) / 100);
			setVa2(getFloat(va.get(1)) / 100);
			setVa3(getFloat(va.get(2)) / 100);
		}
		
		@SuppressWarnings("unchecked")
		ArrayList<Integer> cp = (ArrayList<Integer>) tuple.get("cp");
		if(cp != null){
			// cp is scaled by five decimal places rather than two, e.g. 50000 becomes 0.5,
			// matching getCpX100000 on the way out.
			setCP1(getFloat(cp.get(0)) / 100000);
			setCP2(getFloat(cp.get(1)) / 100000);
			setCP3(getFloat(cp.get(2)) / 100000);
		}
		
		@SuppressWarnings("unchecked")
		ArrayList<Integer> u = (ArrayList<Integer>) tuple.get("u");
		if(u != null){
			setU1(getFloat(u.get(0)) / 100);
			setU2(getFloat(u.get(1)) / 100);
			setU3(getFloat(u.get(2)) / 100);
		}
		
		@SuppressWarnings("unchecked")
		ArrayList<Integer> i = (ArrayList<Integer>) tuple.get("i");
		if(i != null){
			setI1(getFloat(i.get(0)) / 100);
			setI2(getFloat(i.get(1)) / 100);
			setI3(getFloat(i.get(2)) / 100);
		}
	}

	@Override
	public Event newInstance() {
		// Uses the PW3P cid with every measurement at its default, ready for setValues to fill.
		return new PowerThreePhaseEvent(PW3P);
	}

	/**
	 * The meter key is m here, not meter. The var array has no trailing comma so the closing brace
	 * can follow directly when the addon part is skipped. The four addon arrays are written
	 * together or not at all, so a reading with only current set still carries va, cp and u as
	 * zeros.
	 */
	@Override
	public String getJson() {
		StringBuffer json = new StringBuffer(1024);
		json.append("{\"cid\":\"");
		json.append(getCid() + "\",");
		json.append("\"ts\":").append(getTs() + ",");
		json.append("\"m\":").append(getMeter() + ",");
		json.append("\"w\":").append("[" + getWattX100(1) + "," + getWattX100(2) + "," + getWattX100(3) + "],");
		json.append("\"var\":").append("[" + getVarX100(1) + "," + getVarX100(2) + "," + getVarX100(3) + "]");
		
		if(hasPowerAddonEntityValue()){
			json.append(",");
			json.append("\"va\":").append("[" + getVaX100(1) + "," + getVaX100(2) + "," + getVaX100(3) + "],");
			json.append("\"cp\":").append("[" + getCpX100000(1) + "," + getCpX100000(2) + "," + getCpX100000(3) + "],");
			json.append("\"u\":").append("[" + getUX100(1) + "," + getUX100(2) + "," + getUX100(3) + "],");
			json.append("\"i\":").append("[" + getIX100(1) + "," + getIX100(2) + "," + getIX100(3) + "]");
		}
		
		json.append("}");

		return json.toString();
	}
	
	/**
	 * Returns false only when all twelve addon values are exactly 0, so an all-zero reading is
	 * omitted from JSON the same way as one that was never set.
	 */
	private boolean hasPowerAddonEntityValue() {
		if(getVa1() == 0.0f && getVa2() == 0.0f && getVa3() == 0.0f
			&& getCP1() == 0.0f && getCP2() == 0.0f && getCP3() == 0.0f
			&& getU1() == 0.0f && getU2() == 0.0f && getU3() == 0.0f
			&& getI1() == 0.0f && getI2() == 0.0f && getI3() == 0.0f)
			return false;
		
		return true;
	}
	
	/**
	 * Scales by 100 and truncates toward zero through the long cast, e.g. 12.349 gives 1234, not
	 * the rounded 1235. Phase 1 and 2 select their own phase, and any other number selects phase
	 * 3.
	 */
	protected long getWattX100(long phase) {
		return (long) (phase == 1 ? getP1() * 100 : (phase == 2 ? getP2() * 100 : getP3() * 100));
	}

	protected long getVarX100(long phase) {
		return (long) (phase == 1 ? getVar1() * 100 : (phase == 2 ? getVar2() * 100 : getVar3() * 100));
	}
	
	protected long getVaX100(long phase) {
		return (long) (phase == 1 ? getVa1() * 100 : (phase == 2 ? getVa2() * 100 : getVa3() * 100));
	}
	
	/**
	 * Same scheme with factor 100000 so cp keeps five decimals, e.g. 0.5 gives 50000.
	 */
	protected long getCpX100000(long phase) {
		return (long) (phase == 1 ? getCP1() * 100000 : (phase == 2 ? getCP2() * 100000 : getCP3() * 100000));
	}
	
	protected long getUX100(long phase) {
		return (long) (phase == 1 ? getU1() * 100 : (phase == 2 ? getU2() * 100 : getU3() * 100));
	}
	
	protected long getIX100(long phase) {
		return (long) (phase == 1 ? getI1() * 100 : (phase == 2 ? getI2() * 100 : getI3() * 100));
	}
	
	@Override
	public Float getP1() {
		return watt1;
	}

	@Override
	public void setP1(Float p1) {
		this.watt1 = p1;
	}

	@Override
	public Float getP2() {
		return watt2;
	}

	@Override
	public void setP2(Float p2) {
		this.watt2 = p2 == null ? 0f : p2;
	}
	
	@Override
	public Float getP3() {
		return watt3;
	}

	@Override
	public void setP3(Float p3) {
		this.watt3 = p3 == null ? 0f : p3;
	}

	@Override
	public Float getVar1() {
		return var1;
	}

	/**
	 * A null argument is ignored and the previous value kept, which is 0 on a fresh instance. The
	 * va, cp, u and i setters below follow the same rule.
	 */
	@Override
	public void setVar1(Float var) {
		if(var != null)
			this.var1 = var;
	}

	@Override
	public Float getVar2() {
		return var2;
	}

	@Override
	public void setVar2(Float var) {
		if(var != null)
			this.var2 = var;
	}

	@Override
	public Float getVar3() {
		return var3;
	}

	@Override
	public void setVar3(Float var) {
		if(var != null)
			this.var3 = var;
	}
	
	@Override
	public Float getVa1() {
		return va1;
	}

	@Override
	public void setVa1(Float va) {
		if(va != null)
			this.va1 = va;		
	}

	@Override
	public Float getVa2() {
		return va2;
	}

	@Override
	public void setVa2(Float va) {
		if(va != null)
			this.va2 = va;		
	}

	@Override
	public Float getVa3() {
		return va3;
	}

	@Override
	public void setVa3(Float va) {
		if(va != null)
			this.va3 = va;		
	}

	@Override
	public Float getCP1() {
		return cp1;
	}

	@Override
	public void setCP1(Float cp) {
		if(cp != null)
			this.cp1 = cp;		
	}

	@Override
	public Float getCP2() {
		return cp2;
	}

	@Override
	public void setCP2(Float cp) {
		if(cp != null)
			this.cp2 = cp;		
	}

	@Override
	public Float getCP3() {
		return cp3;
	}

	@Override
	public void setCP3(Float cp) {
		if(cp != null)
			this.cp3 = cp;		
	}

	@Override
	public Float getU1() {
		return u1;
	}

	@Override
	public void setU1(Float u) {
		if(u != null)
			this.u1 = u;		
	}

	@Override
	public Float getU2() {
		return u2;
	}

	@Override
	public void setU2(Float u) {
		if(u != null)
			this.u2 = u;		
	}

	@Override
	public Float getU3() {
		return u3;
	}

	@Override
	public void setU3(Float u) {
		if(u != null)
			this.u3 = u;		
	}

	@Override
	public Float getI1() {
		return i1;
	}

	@Override
	public void setI1(Float i) {
		if(i != null)
			this.i1 = i;		
	}

	@Override
	public Float getI2() {
		return i2;
	}

	@Override
	public void setI2(Float i) {
		if(i != null)
			this.i2 = i;		
	}

	@Override
	public Float getI3() {
		return i3;
	}

	@Override
	public void setI3(Float i) {
		if(i != null)
			this.i3 = i;		
	}

	@Override
	public MeterCategory getCategory() {
		return category;
	}

	public void setCategory(MeterCategory category) {
		this.category = category;
	}
	
	@Override
	public boolean isProductionOrStorage() {
		// equals is called on the constants, so a null category yields false instead of throwing.
		if (MeterCategory.Production.equals(getCategory()) || MeterCategory.Storage.equals(getCategory()))
			return true;
		return false;
	}
	
	/**
	 * Returns the stored phase value directly, unlike PowerSingleEvent, which divides one total by
	 * three.
	 */
	@Override
	public float getWattP1() {
		return watt1;
	}

	@Override
	public float getWattP2() {
		return watt2;
	}

	@Override
	public float getWattP3() {
		return watt3;
	}

	/**
	 * Sum of the three phases, e.g. 100, 200 and 300 W give 600 W.
	 */
	@Override
	public Float getWatt() {
		return watt1+watt2+watt3;
	}

	@Override
	public String toString() {
		return super.toString() + " W=[" + getWattX100(1) + "," + getWattX100(2) + "," + getWattX100(3) + "] "
				+ "var=[" + getVarX100(1) + "," + getVarX100(2) + "," + getVarX100(3) + "] "
				+ "va=[" + getVaX100(1) + "," + getVaX100(2) + "," + getVaX100(3) + "] "
				+ "cp=[" + getCpX100000(1) + "," + getCpX100000(2) + "," + getCpX100000(3) + "] "
				+ "u=[" + getUX100(1) + "," + getUX100(2) + "," + getUX100(3) + "] "
				+ "i=[" + getIX100(1) + "," + getIX100(2) + "," + getIX100(3) + "]";
	}

}
