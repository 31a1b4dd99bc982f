package com.brarano.base.spring.pv;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.brarano.base.event.Event;
import com.brarano.base.persistence.definition.IDevice;
import com.brarano.base.spring.domain.Relay;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

/**
 * Stores actual values for a Device/Relay combination.
 * Its behaviour is delegated to a DeviceTwinStrategy.
 */
@Document(collection = "DeviceTwin", schemaVersion = "1.1")
public class DeviceTwin {
	/**
	 * The strategies shown return only WANTED or OFF, never ON.
	 */
	public enum Demand {OFF, WANTED, ON}

	@Id
	private String deviceTwinId;

	private String name;
	// Temperature the measured/computed behaviour will achieve. 
	private Float lowTemp;
	private Float lowTempWatt;
	private Float highTemp;
	private Float highTempWatt;
	// Below are the computed values
	private Demand twinState = null;
	private Float twinTemp = null;
	// ONLY PERPHASE
	private Float perPhaseTwinTemp = null;
	// ONLY PERPHASE
	private Float perPhaseDeviceWatt = null;
	private float twinWatt = 0;
	// Below are the per 3 phases coordinated values
	private Long startTs = null;
	private Long endTs = null;
	private Long waitTs = null;

	
	// Below are references to super nodes
	private transient IDevice device;
	private transient Relay relay;
	private transient DeviceTwinStrategy strategy = null;
	
	/**
	 * Also used on a twin loaded from the store. Computed values are kept, while the name and
	 * temperature limits are refreshed from the relay. Device "Boiler", relay 2, phase 1 gives the
	 * name "Boiler R2 P1".
	 */
	public void init(final IDevice device, final Relay relay, final DeviceTwinStrategy strategy) {
        this.deviceTwinId = computeDeviceTwinId(device, relay);
        this.device = device;
        this.relay = relay;
        this.strategy = strategy;
        this.name = device.getName() + " R" + relay.getRelay();
        if (relay.getPhase() != null) {
        	this.name += " P" + relay.getPhase();
        }
		setLowTemp(relay.getLowTemp());
		setLowTempWatt(relay.getLowTempWatt());
		setHighTemp(relay.getHighTemp());
		setHighTempWatt(relay.getHighTempWatt());
		this.perPhaseDeviceWatt = device.getWatt();
		// lowTempWatt replaces the device watt when the device has none or lowTempWatt is under
		// 90% of it. With 3000 W, a lowTempWatt of 1000 gives 1000, and 2800 keeps 3000.
		if (getLowTempWatt() != null && 
				(device.getWatt() == null || getLowTempWatt() <device.getWatt() * 0.9f)) {
			this.perPhaseDeviceWatt = getLowTempWatt();
		}
		strategy.updateThreePhaseValues(this); // Make sure perPhaseDeviceWatt is set, before copying
		save();
	}
	
	public static String computeDeviceTwinId(final IDevice device, final Relay relay) {
		// Device 17, relay 2 gives "17-2". The phase is not part of the id.
		return device.getDevice().toString() + "-" + relay.getRelay();
	}
	
	// Below are the methods
	protected void save() {
		DeviceTwinCache.save(this);
	}
	@JsonIgnore
	public boolean getDefaultState() {
		final boolean result = strategy.getDefaultState(this);
		save();
		return result;
	}
	// @formatter:off
	public Demand computeState(final long ts, final float availableWatt) {
		final Demand result = strategy.computeState(this, ts, availableWatt);
		save();
		return result;
	}
	// @formatter:on
	public void eventArrived(final Event event) {
		strategy.eventArrived(this, event);
		save();
	}
	
	public boolean computedTemperature() {
		return strategy.computedTemperature();
	}
	
	// Below are utility methods
	@JsonIgnore
	public long getDeviceId() {
		return device.getDevice();
	}

	/**
	 * Copy of the Device variable for each of the three phases
	 */
	@JsonIgnore
	public float getPerPhaseDeviceWatt() {
		// 0 for a device without watt and a relay without lowTempWatt
		return perPhaseDeviceWatt == null ? 0f : perPhaseDeviceWatt;
	}	
	
	/**
	 * Default behaviour of the device
	 */
	@JsonIgnore
	public Boolean getModeBoolean() {
		return  relay.getModeBoolean();
	}
	
	@JsonIgnore
	public String getPriority() {
		return  relay.getPriority();
	}
	@JsonIgnore
	public float getPriorityMultiplier() {
		// A null priority is neutral. With "A", 1000 W available counts as 1500 W.
		switch (String.valueOf(relay.getPriority())) {
		case "A":
			return 1.5f;
		case "B":
			return 1.1f;
		}
		return 1.0f;
	}
	
	// Phase the relay is bound to, if any
	@JsonIgnore
	public Long getPhase() {
		return relay.getPhase();
	}
	
	// Below are Getters/Setters only (for Jackson)
	public String getDeviceTwinId() {
		return deviceTwinId;
	}
	public void setDeviceTwinId(String deviceTwinId) {
		this.deviceTwinId = deviceTwinId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Float getLowTemp() {
		return lowTemp;
	}
	public void setLowTemp(Float lowTemp) {
		this.lowTemp = lowTemp;
	}
	public Float getLowTempWatt() {
		return lowTempWatt;
	}
	public void setLowTempWatt(Float lowTempWatt) {
		this.lowTempWatt = lowTempWatt;
	}
	public Float getHighTemp() {
		return highTemp;
	}
	public void setHighTemp(Float highTemp) {
		this.highTemp = highTemp;
	}
	public Float getHighTempWatt() {
		return highTempWatt;
	}
	public void setHighTempWatt(Float highTempWatt) {
		this.highTempWatt = highTempWatt;
	}
	public Demand getTwinState() {
		return twinState;
	}
	public void setTwinState(Demand twinState) {
		this.twinState = twinState;
	}
	public Float getTwinTemp() {
		return twinTemp;
	}
	public void setTwinTemp(Float twinTemp) {
		this.twinTemp = twinTemp;
	}
	public float getTwinWatt() {
		return twinWatt;
	}
	public void setTwinWatt(float twinWatt) {
		this.twinWatt = twinWatt;
	}
	public Long getStartTs() {
		return startTs;
	}
	public void setStartTs(Long startTs) {
		this.startTs = startTs;
	}
	public Long getEndTs() {
		return endTs;
	}
	public void setEndTs(Long endTs) {
		this.endTs = endTs;
	}

	public Long getWaitTs() {
		return waitTs;
	}

	public void setWaitTs(Long waitTs) {
		this.waitTs = waitTs;
	}

	public Float getPerPhaseTwinTemp() {
		return perPhaseTwinTemp;
	}

	public void setPerPhaseTwinTemp(Float perPhaseTwinTemp) {
		this.perPhaseTwinTemp = perPhaseTwinTemp;
	}
	
}
