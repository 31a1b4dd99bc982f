/*
 * Holds a prediction for one meter phase at a timestamp: a first and a second candidate device id,
 * each with its own confidence. An instance is either built whole by the public constructor, or
 * created empty by newInstance and then filled from a key/value map by setValues. Only device ids
 * are stored; their names are looked up through EventFactory each time the name getters or
 * toString run.
 */
package com.brarano.base.event;

import com.brarano.base.util.WseRuntimeException;

import java.util.Map;

/**
 * An event that predicts devices for on and off events
 */
public class PredictionEvent extends Event 
{
	public static final String PRED = "PRED";
	
	/**
	 * The phase is kept here rather than passed up, since the Event constructor used below takes
	 * only the cid, ts and meter.
	 */
	private long phase;  // Phase of the device event
	/**
	 * A value of -1 marks that no first device has been set; this is also the value an instance
	 * from newInstance keeps until setValues runs.
	 */
	private long device1 = -1;  // 1st guess for predicted device
	private long confidence1; // confidence in the first device
	private long device2 = -1;  // 2nd best guess for predicted device
	private long confidence2; // confidence in the second device
	
	
	protected PredictionEvent(String cid)
	{
		super(cid);
	}
	
	
	public PredictionEvent(long ts, long meter, long phase, 
			long device1, long confidence1, long device2, long confidence2)
	{
		super(PRED, ts, meter);
		this.phase = phase;
		this.device1 = device1;
		this.confidence1 = confidence1;
		this.device2 = device2;
		this.confidence2 = confidence2;
	}
	
	
	/**
	 * Returns an empty PRED instance with no timestamp, phase or devices, meant to be filled by
	 * setValues.
	 */
	public Event newInstance()
	{
		return new PredictionEvent(PRED);
	}
	
	
	@Override
	public String getJson()
	{
		throw new WseRuntimeException("PredictionEvent.getJson() not implemented");
	}
	
	
	/**
	 * The base class reads its own keys first; each key read here is passed through getLong, so
	 * what a missing key yields depends on that helper.
	 */
	public void setValues(Map<String,Object> tuple) 
	{
		super.setValues(tuple);

		setPhase(getLong(tuple.get("phase")));
		setDevice1(getLong(tuple.get("device1")));
		setConfidence1(getLong(tuple.get("confidence1")));
		setDevice2(getLong(tuple.get("device2")));
		setConfidence2(getLong(tuple.get("confidence2")));
	}
	
	
	public long getPhase()
	{
		return phase;
	}
	
	
	public void setPhase(long phase)
	{
		this.phase = phase;
	}
	
	
	public long getDevice1()
	{
		return device1;
	}
	
	
	public void setDevice1(long device)
	{
		this.device1 = device;
	}
	
	
	public String getDevice1Name()
	{
		return EventFactory.getDeviceName(getDevice1());
	}
	
	
	public long getConfidence1()
	{
		return confidence1;
	}
	
	
	public void setConfidence1(long confidence)
	{
		this.confidence1 = confidence;
	}
	
	
	public long getDevice2()
	{
		return device2;
	}
	
	
	public void setDevice2(long device)
	{
		this.device2 = device;
	}
	
	
	public long getConfidence2()
	{
		return confidence2;
	}
	
	
	public void setConfidence2(long confidence)
	{
		this.confidence2 = confidence;
	}
	
	
	public String getDevice2Name()
	{
		return EventFactory.getDeviceName(getDevice2());
	}
	
	
	/**
	 * Simple toString() method for events
	 */
	@Override
	public String toString()
	{
		String tsStr = Event.tsToString(getTs());
		// The devices are printed by name through EventFactory rather than by id, so an id of -1
		// prints whatever that lookup returns for it.
		return "PredictionEvent [ts= " + tsStr + ", M=" + getMeter() + 
				", phase=" + getPhase() + 
				", device1=" + getDevice1Name() + ", confidence1=" + getConfidence1() +
				", device2=" + getDevice2Name() + ", confidence2=" + getConfidence2() + "]";
	}
}
