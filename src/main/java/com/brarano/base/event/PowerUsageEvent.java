package com.brarano.base.event;

import java.util.Map;

/**
 *  An event that reflects current device state
 *  (on, off, or relatively constant usage)
 */
public class PowerUsageEvent extends PowerEvent
{
	public static final String PUSE = "PUSE";
	
	public static final long DURATION_NONE = 0;  
	
	public static final long TYPE_ON_OFF = 0;
	/**
	 * Bit 8 sits above the low four bits that getDirection reads, so a jitter flag can combine
	 * with a direction. For example, type 257 is jitter with direction 1.
	 */
	public static final long TYPE_JITTER = 256;  // 16 ^ 2 
	
	public static final long DEVICE_NONE = -1;
	
	private long duration;
	private long type;
	private long device = DEVICE_NONE;
	private long confidence;
	private long nextPhaseTs;  // derived ts on another phase that this is caused by
	private long device2 = -1;  // second best guess for the device
	private long confidence2; // confidence in the 2nd best device
	private long hintTs; // if activity is due to a hint
	private boolean update = false;  // NOT saved to DB!
	private long deltaTs; // deltaTs from detected start of on/off event
	private long threePhaseDevice = DEVICE_NONE;
	private long threePhaseConfidence = 0;
	private float startWatt = 0.0f;
	private boolean notified = false;
	private SlopeEvent slopeEvent = null;
	
	
	public PowerUsageEvent(long ts, long meter, long phase, float watt, float var,
			long duration, long type, long device, long confidence, long nextPhaseTs, long hintTs)
	{
		super(PUSE, ts, meter, phase, watt, var);
		// Duration must lie in [0, 86400000) ms. Zero (DURATION_NONE) is accepted, as in setDuration.
		assert(duration < 86400000); // < 24hrs
		assert(duration >= 0);
		assert(ts > 946080000000L); // Inputted time is millis since epoch. Needs to be greater that Jan 1 2000s (rather than 1970s)
		// Only a type of exactly 1 needs at least 5 W here.
		assert(type != 1 || watt >= 5);
		
		this.duration = duration;
		this.type = type;
		this.device = device;
		this.confidence = confidence;
		this.nextPhaseTs = nextPhaseTs;
		this.hintTs = hintTs;
	}
	
	
	public PowerUsageEvent(long ts, long meter, long phase, float watt, float var,
			long duration, long type, long device, long confidence)
	{
		super(PUSE, ts, meter, phase, watt, var);
		assert(duration < 86400000); // < 24hrs
		assert(duration >= 0);
		assert(ts > 946080000000L); // Inputted time is millis since epoch. Needs to be greater that Jan 1 2000s (rather than 1970s)
		
		this.duration = duration;
		this.type = type;
		this.device = device;
		this.confidence = confidence;
		this.nextPhaseTs = 0;
		this.hintTs = 0;
	}
	
	
	public PowerUsageEvent(long ts, long meter, long phase, float watt, float var)
	{
		super(PUSE, ts, meter, phase, watt, var);
		
		assert(ts > 946080000000L); // Needs to larger that Jan 1 2000s (rather than 1970s)
		assert(watt >= 5);
	}

	
	protected PowerUsageEvent(String cid)
	{
		super(cid);
	}
	
	
	protected PowerUsageEvent()
	{
		// Default so an instance can be created and then filled via setValues()
		super(PUSE);
	}

	
	public Event newInstance()
	{
		return new PowerUsageEvent();
	}
	
	
	public void setValues(Map<String,Object> tuple) 
	{
		super.setValues(tuple);

		// Only duration, type, device and confidence come from the tuple. All other fields keep
		// their defaults.
		setDuration(getLong(tuple.get("duration")));   
		setType(getLong(tuple.get("type")));
		setDevice(getLong(tuple.get("device")));
		setConfidence(getLong(tuple.get("confidence")));
	}
	
	
	@Override
	public void setWatt(float watt)
	{
		// Checks the direction in the low four bits. Up (1) or spike (4) needs at least 5 W, and
		// down (2) needs at most -5 W. Higher flag bits such as jitter are ignored.
		assert(((getType() & 0xF) != 1 && (getType() & 0xF) != 4) || watt >= 5);
		assert(((getType() & 0xF) != 2) || watt <= -5);
		super.setWatt(watt);
	}

	
	public long getDuration()
	{
		return duration;
	}
	
	
	public void setDuration(long duration)
	{
		assert(duration < 86400000);  // < 24hrs
		assert(duration >= 0);
		this.duration = duration;
	}
	
	
	public long getType()
	{
		return type;
	}
	
	
	public void setType(long type)
	{
		this.type = type;
	}
	
	
	/**
	 * 1 == up   2 == down   0 == flat
	 */
	public long getDirection()
	{
		return getType() & 0xF;
	}
	
	
	public boolean isSpike()
	{
		// Tests the value 4 (SlopeEvent.SPIKE) anywhere in type, separately from the direction
		// nibble check.
		return (getType() & SlopeEvent.SPIKE) != 0;
	}
	
	
	public boolean isFlat()
	{
		return (getDirection() == SlopeEvent.FLAT);
	}
	
	
	public boolean isJitter()
	{
		return (getType() & TYPE_JITTER) != 0;
	}
	
	
	protected String getTypeString()
	{
		// Jitter takes precedence over the direction label.
		return isJitter() ? "JITT" : SlopeEvent.directionString(getDirection());
	}
	
	
	public long getDevice()
	{
		return device;
	}
	
	
	public void setDevice(long device)
	{
		this.device = device;
	}
	
	
	public String getDeviceName()
	{
		return EventFactory.getDeviceName(getDevice());
	}
	
	
	public long getDeviceType()
	{
		return EventFactory.getDeviceType(getDevice());
	}
	
	
	public void setDeviceName(String name)
	{
		// Name is derived from the device id, so nothing is stored
	}
	
	
	public long getConfidence()
	{
		return confidence;
	}
	
	
	public void setConfidence(long confidence)
	{
		this.confidence = confidence;
	}
	
	
	public long getDevice2()
	{
		return device2;
	}
	
	
	public String getDevice2Name()
	{
		return EventFactory.getDeviceName(getDevice2());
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
	
	
	public long getEndTs() 
	{
		// Example: ts 1000 and duration 500 give an end of 1500.
		return getTs() + getDuration();
	}
	
	
	public void setEndTs(long endTs)
	{
		assert(endTs > getTs());
		// Allows under 25 hours, but setDuration then asserts under 24 hours, so the tighter bound
		// applies.
		assert(endTs - getTs() < 90000000); // < 25hrs
		setDuration(endTs - getTs());
	}
	
	
	public boolean isUpdate()
	{
		return update;
	}
	
	
	public void setUpdate(boolean update)
	{
		this.update = update;
	}
	
	
	public long getDeltaTs()
	{
		return deltaTs;
	}
	
	
	public void setDeltaTs(long deltaTs)
	{
		this.deltaTs = deltaTs;
	}
	
	
	public long getNextPhaseTs()
	{
		return nextPhaseTs;
	}
	
	
	public void setNextPhaseTs(long nextPhaseTs)
	{
		this.nextPhaseTs = nextPhaseTs;
	}
	
	
	public long getThreePhaseDevice() 
	{
		return threePhaseDevice;
	}
	
	
	public void setThreePhaseDevice(long threePhaseDevice) 
	{
		this.threePhaseDevice = threePhaseDevice;
	}
	
	
	public long getThreePhaseConfidence()
	{
		return threePhaseConfidence;
	}
	
	
	public void setThreePhaseConfidence(long threePhaseConfidence)
	{
		this.threePhaseConfidence = threePhaseConfidence;
	}
	
	
	public float getStartWatt()
	{
		// Default since we sometimes set it and sometime don't
		return startWatt != 0.0f ? startWatt : getWatt();
	}
	
	
	public void setStartWatt(float startWatt)
	{
		// Only the first non-zero value sticks. Passing 0 leaves it unset so a later call can
		// still set it, and getStartWatt falls back to getWatt meanwhile.
		if (this.startWatt == 0.0f)
		{
			this.startWatt = startWatt;
		}
	}
	
	
	public boolean isNotified()
	{
		return notified;
	}
	
	
	/**
	 * This is one-way: nothing clears the flag once it is set.
	 */
	public void setNotified()
	{
		notified = true;
	}
	
	
	public long getHintTs()
	{
		return hintTs;
	}
	
	
	public void setHintTs(long hintTs)
	{
		this.hintTs = hintTs;
	}
	
	
	public SlopeEvent getSlopeEvent()
	{
		return slopeEvent;
	}

	
	public void setSlopeEvent(SlopeEvent slopeEvent)
	{
		this.slopeEvent = slopeEvent;
	}

	
	public String toString()
	{
		String result = super.toString();
		result += " dur=" + getDuration() + " type=" + getTypeString();
		if (getDevice() != DEVICE_NONE)
		{
			String name = getDeviceName();
			// If no name is found, the numeric id is printed instead.
			if (name == null)
			{
				name = Long.toString(getDevice());
			}
			result += " device=" + name + " confidence=" + getConfidence();
		}
		return result + " nextPhaseTs=" + getNextPhaseTs() +
				" deltaTs=" + deltaTs + 
				" hintTs=" + getHintTs();
	}
}
