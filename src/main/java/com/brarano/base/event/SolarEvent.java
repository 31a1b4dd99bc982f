/*
 * Records a meter's watt and usage figures on a phase, either as one total or as three per-phase
 * values that the three-phase constructor adds into the total. Stored rows come back through
 * newInstance and setValues, which restore only phase, watt and usage, so the per-phase values
 * stay null after loading. getJson and toString report only the total watt and the usage.
 */
package com.brarano.base.event;

import java.util.Map;

/**
 *  A single-phase or three-phase snapshot of energy usage
 */
public class SolarEvent extends Event
{
	public static final String SOLA = "SOLA";
	
	private long phase;
	private float watt;
	/**
	 * Boxed so that null is possible; the single-phase constructor leaves the per-phase fields
	 * null.
	 */
	private Float usage;
	private Float wattP1;
	private Float wattP2;
	private Float wattP3;
	
	
	/**
	 * To construct return instances for DB
	 */
	protected SolarEvent(String cid)
	{
		super(cid);
	}
	
	
	/**
	 * Returns single-phase event
	 */
	public SolarEvent(long ts, long meter, long phase, 
			float watt, float usage)
	{
		super(SOLA, ts, meter);
		this.phase = phase;
		this.watt = watt;
		this.usage = usage;
		this.wattP1 = null;
		this.wattP2 = null;
		this.wattP3 = null;
	}
	
	
	/**
	 * Returns three-phase event
	 */
	public SolarEvent(long ts, long meter, long phase, float wattP1, float wattP2, 
			float wattP3, float usage)
	{
		super(SOLA, ts, meter);
		this.phase = phase;
		// The total is the plain sum, for example 100 + 200 + 300 gives 600.
		this.watt = wattP1 + wattP2 + wattP3;
		this.usage = usage;
		this.wattP1 = wattP1;
		this.wattP2 = wattP2;
		this.wattP3 = wattP3;
	}
	
	
	public Event newInstance()
	{
		return new SolarEvent(SOLA);
	}
	
	
	@Override
	public String getJson()
	{
		String json = "{\"cid\":\"" + SOLA + "\", ";
		json += "\"ts\":" + getTs() + ", ";
		json += "\"meter\":" + getMeter() + ", ";
		json += "\"phase\":" + getPhase() + ", ";
		json += "\"watt\":" + getWatt() + ", ";
		// usage is a Float, so a null value is written as the bare word null.
		json += "\"usage\":" + getUsage() + "}";
		
		return json;
	}
	
	
	public void setValues(Map<String,Object> tuple) 
	{
		super.setValues(tuple);

		setPhase(getLong(tuple.get("phase")));
		// The per-phase keys are not read here, so wattP1 to wattP3 keep whatever they already
		// hold.
		setWatt(getFloat(tuple.get("watt")));
		setUsage(getFloat(tuple.get("usage")));
	}

	
	public long getPhase()
	{
		return phase;
	}


	public void setPhase(long phase)
	{
		this.phase = phase;
	}


	public float getWatt()
	{
		return watt;
	}


	public Float getWattP1()
	{
		return wattP1;
	}


	public void setWattP1(Float wattP1)
	{
		this.wattP1 = wattP1;
	}


	public Float getWattP2()
	{
		return wattP2;
	}


	public void setWattP2(Float wattP2)
	{
		this.wattP2 = wattP2;
	}


	public Float getWattP3()
	{
		return wattP3;
	}


	public void setWattP3(Float wattP3)
	{
		this.wattP3 = wattP3;
	}


	/**
	 * Static access to the SOLA cid constant.
	 */
	public static String getSola()
	{
		return SOLA;
	}


	public void setWatt(float watt)
	{
		// The per-phase values are left unchanged, so after this call watt need not equal their
		// sum.
		this.watt = watt;
	}
	
	
	public Float getUsage() 
	{
		return usage;
	}


	public void setUsage(Float usage)
	{
		this.usage = usage;
	}
	
	
	@Override
	public String toString()
	{
		return super.toString() + " W=" + getWatt() + " Phase=" + getPhase() + " Usage=" + getUsage(); 
	}
}
