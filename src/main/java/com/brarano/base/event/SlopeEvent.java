/*
 * Describes a change in power on one phase of a meter: a signed watt change, its duration, a
 * direction code, an absolute watt value, the local watt and var extremes with their offsets, an
 * optional hint and a device id. The constructor asserts that the sign of the watt matches the
 * direction and that the duration is within bounds, and setWatt repeats the sign checks against
 * the direction already held. Stored rows come back through newInstance and setValues. similarity
 * scores two slopes on the same phase as a weighted mean of per-feature scores taken from
 * Similarity.
 */
package com.brarano.base.event;

import com.brarano.base.util.Similarity;

import java.util.Map;

/**
 *  An event that codifies a slope from one power quantity to another
 */
public class SlopeEvent extends PowerEvent
{
	/**
	 * UP, DOWN and SPIKE are single bits and FLAT is zero, so isSpike tests a bit while isFlat
	 * needs an exact zero; PowerUsageEvent masks its type with 0xF and compares the result with
	 * these same codes.
	 */
	public static final int UP = 1;
	public static final int DOWN = 2;
	public static final int SPIKE = 4;
	public static final int FLAT = 0;
	
	public static final String SLOP = "SLOP";
	
	/**
	 * In milliseconds; the constructor asserts that a SPIKE lasts at most this long.
	 */
	public static final long SPIKE_MAX_DURATION = 30000;  // 30 secs
	/**
	 * An UP or SPIKE slope needs a watt of at least 5, and a DOWN slope needs a watt of at most
	 * -5.
	 */
	public static final float SLOPE_MIN_WATT = 5;
	/**
	 * Only the constructor checks this upper bound; setWatt does not.
	 */
	public static final float SLOPE_MAX_WATT = 500000;
	
	private long duration;
	private long direction;
	private float absWatt;
	/**
	 * Each local extreme has a matching offset, which similarity compares with durationSimilarity.
	 */
	private float localMaxWatt;
	private long localMaxWattOffset;
	private float localMinWatt;
	private long localMinWattOffset;
	private float localMaxVar;
	private long localMaxVarOffset;
	private float localMinVar;
	private long localMinVarOffset;
	/**
	 * Set together with hint by setHint, so the timestamp can still be stored when the hint object
	 * itself is absent.
	 */
	private long hintTs = 0;  // If hint is provided
	/**
	 * This field and loadedFromDb are transient, so Java serialization skips them while hintTs is
	 * kept.
	 */
	private transient HintEvent hint = null;
	private transient boolean loadedFromDb = false;
	/**
	 * A value of -1 means no device; setValues, setDevice(null) and toString all use it.
	 */
	private long device = -1;
	
	
	/**
	 * The checks are asserts and only run when assertions are enabled. For example, direction DOWN
	 * with a watt of -3 fails, because -3 > -5.
	 */
	public SlopeEvent(long ts, long meter, long phase, float watt, float var,
			long duration, long direction, float absWatt)
	{
		super(SLOP, ts, meter, phase, watt, var);
		
		assert(ts > 946080000000L); // Inputted time is millis since epoch. Needs to be greater that Jan 1 2000s (rather than 1970s)
		assert((direction != UP && direction != SPIKE) || watt >= SLOPE_MIN_WATT);
		assert(direction != DOWN || watt <= -SLOPE_MIN_WATT);
		assert(watt < SLOPE_MAX_WATT);
		assert(duration >= 0);
		// 172800000 ms is 48 hours.
		assert(duration < 172800000); // < 48hrs 
		assert(direction != SPIKE || duration <= SPIKE_MAX_DURATION); // spikes < 30 secs
		
		this.duration = duration;
		this.direction = direction;
		this.absWatt = absWatt;
	}
	
	
	/**
	 * To construct return instances for DB
	 */
	public SlopeEvent(String cid)
	{
		super(cid);
	}
	
	
	public Event newInstance()
	{
		return new SlopeEvent(SLOP);
	}
	
	
	/**
	 * The check uses the direction already held, so with direction DOWN a call to setWatt(10)
	 * fails the assertion; set the direction first when changing both.
	 */
	public void setWatt(float watt)
	{
		assert((getDirection() != UP && getDirection() != SPIKE) || watt >= SLOPE_MIN_WATT);
		assert((getDirection() != DOWN) || watt <= -SLOPE_MIN_WATT);
		super.setWatt(watt);
	}
	
	
	/**
	 * Written with plain concatenation, and only the fields listed here: var, absWatt, the local
	 * extremes and the hint are not included.
	 */
	public String getJson()
	{
		String json = "{\"cid\":\"" + SLOP + "\", ";
		json += "\"ts\":" + getTs() + ", ";
		json += "\"meter\":" + getMeter() + ", ";
		json += "\"phase\":" + getPhase() + ", ";
		json += "\"watt\":" + getWatt() + ", ";
		json += "\"duration\":" + getDuration() + ", ";
		json += "\"device\":" + getDevice() + ", ";
		json += "\"direction\":" + getDirection() + "}";
		
		return json;
	}
	
	
	public void setValues(Map<String,Object> tuple) 
	{
		super.setValues(tuple);

		setDuration(getLong(tuple.get("duration")));   
		setDirection(getLong(tuple.get("direction")));
		// A missing device key gives -1 instead of going through getLong, while duration and
		// direction are always passed to getLong.
		long device = tuple.get("device") == null ? -1 : getLong(tuple.get("device"));
		setDevice(device);
	}
	
	
	/**
	 * Provides a score between 0 and 1, with 1 obviously being a perfect match.
	 */
	public float similarity(SlopeEvent other) 
	{
		// See if can take shortcut (exact same instance)
		if (this.equals(other))
		{
			// When equals holds, 1 is returned without computing any feature scores.
			return 1f;
		}
		else
		{
			// Wrong phase - can't match
			if (getPhase() != other.getPhase())
			{
				// Slopes on different phases always score 0.
				return 0.0f;
			}
			
			// Slot 2 is never filled, so it keeps a score and weight of 0 and adds nothing to the
			// mean.
			float weight[] = new float[12];
			float sim[] = new float[12];
			
			sim[0] = Similarity.wattSimilarity(getWatt(), other.getWatt());
			weight[0] = Similarity.getWattWeight();
			int fields = 1;
			
			// The var and shape features are only used when both slopes have a non-zero var;
			// otherwise only the watt score counts (fields stays 1).
			if (getVar() != 0.0f && other.getVar() != 0.0f)
			{
				sim[1] = Similarity.varSimilarity(getVar(), other.getVar());
				weight[1] = Similarity.getVarWeight();
				sim[3] = Similarity.durationSimilarity(getDuration(), other.getDuration());
				weight[3] = Similarity.getDurationWeight();
				sim[4] = Similarity.wattSpikeSimilarity(getLocalMaxWatt(), other.getLocalMaxWatt());
				weight[4] = Similarity.getSpikeWeight();
				sim[5] = Similarity.durationSimilarity(getLocalMaxWattOffset(), other.getLocalMaxWattOffset());
				weight[5] = Similarity.getSpikeWeight();
				sim[6] = Similarity.wattSpikeSimilarity(getLocalMinWatt(), other.getLocalMinWatt());
				weight[6] = Similarity.getSpikeWeight();
				sim[7] = Similarity.durationSimilarity(getLocalMinWattOffset(), other.getLocalMinWattOffset());
				weight[7] = Similarity.getSpikeWeight();
				sim[8] = Similarity.varSpikeSimilarity(getLocalMaxVar(), other.getLocalMaxVar());
				weight[8] = Similarity.getSpikeWeight();
				sim[9] = Similarity.durationSimilarity(getLocalMaxVarOffset(), other.getLocalMaxVarOffset());
				weight[9] = Similarity.getSpikeWeight();
				sim[10] = Similarity.varSpikeSimilarity(getLocalMinVar(), other.getLocalMinVar());
				weight[10] = Similarity.getSpikeWeight();
				sim[11] = Similarity.durationSimilarity(getLocalMinVarOffset(), other.getLocalMinVarOffset());
				weight[11] = Similarity.getSpikeWeight();
				
				fields = 12;
			}
				
			float result = 0.0f;
			float weightTotal = 0.0f;
			for (int i = 0; i < fields; i++)
			{
				result += sim[i] * weight[i]; 
				weightTotal += weight[i];
			}
			// Weighted mean of the used slots. With fields at 1, a watt score of 0.9 and a weight
			// of 2, the result is 1.8 / 2 = 0.9, so it equals the watt score itself.
			result /= weightTotal;
			
			return result;
		}
	}

	
	public long getDuration() 
	{
		return duration;
	}

	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	
	public long getDirection() 
	{
		return direction;
	}

	
	public void setDirection(long direction)
	{
		this.direction = direction;
	}
	
	
	public boolean isSpike()
	{
		// Any code with the SPIKE bit set counts, whereas directionString names only the exact
		// values 0, 1, 2 and 4.
		return (getDirection() & SPIKE) != 0;
	}
	
	
	public boolean isFlat()
	{
		return (getDirection() == FLAT);
	}
	
	
	/**
	 * Every label is four characters wide, which is why UP carries a trailing space; any other
	 * code prints as "????".
	 */
	public static String directionString(long direction)
	{
		switch ((int) direction) {
				case DOWN:  return "DOWN";
				case UP:    return "UP  ";
				case FLAT:  return "FLAT";
				case SPIKE: return "SPIK";
			default: 
			{
				return "????";
			}
		}
	}
	
	
	public float getAbsWatt()
	{
		return absWatt;
	}
	
	
	/**
	 * This and the other boxed setters below turn null into 0, so a missing value reads back as 0.
	 */
	public void setAbsWatt(Float absWatt)
	{
		this.absWatt = absWatt == null ? 0.0f : absWatt;
	}
	
	
	public HintEvent getHint()
	{
		return hint;
	}
	
	
	public void setHint(HintEvent hint)
	{
		this.hint = hint;
		// Clearing the hint also resets hintTs to 0, which keeps the two fields in step.
		this.hintTs = (hint == null) ? 0 : hint.getTs(); 
	}
	
	
	public long getHintTs()
	{
		return hintTs;
	}
	
	
	public void setHintTs(Long hintTs)
	{
		// null clears both the hint and its timestamp, but a non-null timestamp leaves any
		// existing hint object unchanged.
		if (hintTs == null)
		{
			this.hint = null;
			this.hintTs = 0;
		}
		else
		{
			this.hintTs = hintTs;
		}
	}

	public boolean isLoadedFromDb()
	{
		return loadedFromDb;
	}

	
	public void setLoadedFromDb(boolean loadedFromDb)
	{
		this.loadedFromDb = loadedFromDb;
	}


	public float getLocalMaxWatt()
	{
		return localMaxWatt;
	}


	public void setLocalMaxWatt(Float localMaxWatt)
	{
		this.localMaxWatt = localMaxWatt == null ? 0.0f : localMaxWatt;
	}


	public long getLocalMaxWattOffset()
	{
		return localMaxWattOffset;
	}


	public void setLocalMaxWattOffset(Long localMaxWattOffset)
	{
		this.localMaxWattOffset = localMaxWattOffset == null ? 0 : localMaxWattOffset;
	}


	public float getLocalMinWatt()
	{
		return localMinWatt;
	}


	public void setLocalMinWatt(Float localMinWatt)
	{
		this.localMinWatt = localMinWatt == null ? 0.0f : localMinWatt;
	}


	public long getLocalMinWattOffset()
	{
		return localMinWattOffset;
	}


	public void setLocalMinWattOffset(Long localMinWattOffset)
	{
		this.localMinWattOffset = localMinWattOffset == null ? 0 : localMinWattOffset;
	}


	public float getLocalMaxVar()
	{
		return localMaxVar;
	}


	public void setLocalMaxVar(Float localMaxVar)
	{
		this.localMaxVar = localMaxVar == null ? 0.0f : localMaxVar;
	}


	public long getLocalMaxVarOffset() 
	{
		return localMaxVarOffset;
	}


	public void setLocalMaxVarOffset(Long localMaxVarOffset)
	{
		this.localMaxVarOffset = localMaxVarOffset == null ? 0 : localMaxVarOffset;
	}


	public float getLocalMinVar()
	{
		return localMinVar;
	}


	public void setLocalMinVar(Float localMinVar)
	{
		this.localMinVar = localMinVar == null ? 0.0f : localMinVar;
	}


	public long getLocalMinVarOffset()
	{
		return localMinVarOffset;
	}


	public void setLocalMinVarOffset(Long localMinVarOffset)
	{
		this.localMinVarOffset = localMinVarOffset == null ? 0 : localMinVarOffset;
	}
	
	
	public long getDevice()
	{
		return device;
	}

	
	public void setDevice(Long device)
	{
		this.device = device == null ? -1 : device;
	}
	

	public String toString()
	{
		String result = super.toString() + " dur="+ getDuration() + 
				" dir=" + directionString(getDirection()) + " absWatt=" + getAbsWatt();
		if (hint != null)
		{
			// The label is the hint's device name when it has one, otherwise its device id.
			result += " label=" + ((hint.getDeviceName() != null) ? hint.getDeviceName() : hint.getDevice()); 
		}
		if (device != -1)
		{
			result += " device=" + EventFactory.getDeviceName(getDevice());
		}
		return result;
	}
}
