/*
 * Holds one meter reading with a single total power value, plus optional reactive power, voltage,
 * temperature, state of charge, switch, relay and status, and converts it to and from a scaled
 * form. setValues reads numeric tuple values as hundredths and divides them by 100, while getJson
 * multiplies by 100 and rounds, so the two are inverse up to rounding. Null measurements are
 * skipped in both directions. Status is the exception and is always written. The per-phase getters
 * spread the single total evenly over three phases.
 */
package com.brarano.base.event;

import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.persistence.definition.IPowerEvent;
import com.brarano.base.persistence.definition.IPowerSingle;
import com.brarano.base.util.Utils;

import java.util.Map;

public class PowerSingleEvent extends Event implements IPowerSingle, IPowerEvent {
	
	public final static String PWRS = "PWRS";
	private long switc;
	private int relay;
	private Float watt, var, volt, temp;
	private String status;
	private Float soc;
	private MeterCategory category;

	/**
	 * Short form for a total-power-only reading: switch and relay are set to -1, and the optional
	 * measurements and status stay null.
	 */
	public PowerSingleEvent(long ts, long meter, Float watt, MeterCategory category) {
		super(PWRS, ts, meter);
		this.switc = -1;
		this.relay = -1;
		this.watt = watt;
		this.category = category;
	}

	public PowerSingleEvent(long ts, long meter, long switc, int relay, Float watt, Float var, Float volt,
			Float temp, String status, Float soc, MeterCategory category) {
		this(PWRS, ts, meter, switc, relay, watt, var, volt, temp, status, soc, category);
	}

	protected PowerSingleEvent(String cid, long ts, long meter, long switc, int relay, Float watt, Float var, Float volt,
			Float temp, String status, Float soc, MeterCategory category) {
		super(cid, ts, meter);
		this.switc = switc;
		this.relay = relay;
		this.watt = watt;
		this.var = var;
		this.volt = volt;
		this.temp = temp;
		this.status = status;
		this.soc = soc;
		this.category = category;
	}

	public PowerSingleEvent() {
		super(PWRS);
	}

	public PowerSingleEvent(String cid) {
		super(cid);
	}

	/**
	 * Numeric tuple values are hundredths, e.g. watt 1234 becomes 12.34. An absent key leaves its
	 * field unchanged, except switch and status, which are always assigned from the map.
	 */
	@Override
	public void setValues(Map<String, Object> tuple) {
		super.setValues(tuple);

		Object sw = tuple.get("switch");
		setSwitch(getLong(sw));

		Object relay = tuple.get("relay");
		// A missing relay defaults to 1, not the -1 used by the short constructor.
		if (relay != null) {
			setRelay((int) getLong(relay));
		} else {
			setRelay(1);
		}

		Object w = tuple.get("watt");
		if (w != null) {
			setWatt(getFloat(w) / 100);
		}

		Object va = tuple.get("var");
		if (va != null) {
			setVar(getFloat(va) / 100);
		}

		Object vo = tuple.get("volt");
		if (vo != null) {
			setVolt(getFloat(vo) / 100);
		}

		Object temp = tuple.get("temp");
		if (temp != null) {
			setTemp(getFloat(temp) / 100);
		}

		Object st = tuple.get("status");
		// The cast needs status to be a String or absent; an absent status stores null.
		setStatus((String) st);

		Object soc = tuple.get("soc");
		if (soc != null) {
			setSoc(getFloat(soc) / 100);
		}

	}

	@Override
	public Event newInstance() {
		return new PowerSingleEvent();
	}

	@Override
	public String getJson() {
		// Values go out as rounded hundredths, e.g. 12.34 W is written as 1234. Null measurements
		// are omitted, and status comes last so the object closes without a trailing comma. A null
		// status is written as the text null inside quotes.
		String json = "{\"cid\":\"" + getCid() + "\", ";
		json += "\"ts\":" + getTs() + ", ";
		json += "\"meter\":" + getMeter() + ", ";
		json += "\"switch\":" + getSwitch() + ", ";
		json += "\"relay\":" + getRelay() + ", ";
		if (getWatt() != null) {
			json += "\"watt\":" + Math.round(getWatt() * 100) + ", ";
		}
		if (getVar() != null) {
			json += "\"var\":" + Math.round(getVar() * 100) + ", ";
		}
		if (getVolt() != null) {
			json += "\"volt\":" + Math.round(getVolt() * 100) + ", ";
		}
		if (getTemp() != null) {
			json += "\"temp\":" + Math.round(getTemp() * 100) + ", ";
		}
		if (getSoc() != null) {
			json += "\"soc\":" + Math.round(getSoc() * 100) + ", ";
		}
		json += "\"status\":\"" + getStatus() + "\"}";
		return json;
	}

	@Override
	public long getSwitch() {
		return switc;
	}

	@Override
	public void setSwitch(long switc) {
		this.switc = switc;
	}

	@Override
	public int getRelay() {
		return relay;
	}

	@Override
	public void setRelay(int relay) {
		this.relay = relay;
	}

	@Override
	public Float getWatt() {
		return watt;
	}

	@Override
	public void setWatt(Float watt) {
		this.watt = watt;
	}

	@Override
	public Float getVar() {
		return var;
	}

	@Override
	public void setVar(Float var) {
		this.var = var;
	}

	@Override
	public Float getVolt() {
		return volt;
	}

	@Override
	public void setVolt(Float volt) {
		this.volt = volt;
	}

	@Override
	public Float getTemp() {
		return temp;
	}

	@Override
	public void setTemp(Float temp) {
		this.temp = temp;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public Float getSoc() {
		return soc;
	}

	@Override
	public void setSoc(Float soc) {
		this.soc = soc;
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
		// An event without a category, e.g. one built by setValues, is neither.
		if (MeterCategory.Production.equals(getCategory()) || MeterCategory.Storage.equals(getCategory()))
			return true;
		return false;
	}

	/**
	 * Splits the total evenly over three phases, e.g. 900 W gives 300 W each. watt must be
	 * non-null here because it is unboxed for the division.
	 */
	@Override
	public float getWattP1() {
		return watt / 3;
	}

	@Override
	public float getWattP2() {
		return watt / 3;
	}

	@Override
	public float getWattP3() {
		return watt / 3;
	}

	@Override
	public String toString() {
		String result = super.toString() + " switch=" + getSwitch() + " relay=" + getRelay();
		if (getWatt() != null) {
			result += " W=" + Utils.roundWatt(getWatt());
		}
		if (getVar() != null) {
			result += " VAR=" + Utils.roundWatt(getVar());
		}
		if (getVolt() != null) {
			result += " volt=" + Utils.roundWatt(getVolt());
		}
		if (getTemp() != null) {
			result += " temp=" + Utils.roundWatt(getTemp());
		}
		result += " status=" + getStatus();
		if (getSoc() != null) {
			result += " soc=" + Math.round(getSoc());
		}
		return result;
	}

}
