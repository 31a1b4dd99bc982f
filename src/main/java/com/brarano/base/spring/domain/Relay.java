/*
 * Mutable settings record for one relay switch. It holds the device, relay number and type, phase,
 * priority, time windows, mode, temperature and wattage thresholds, and calibration progress. It
 * can be copied from any IRelay, and its three time getters are serialized to JSON as 12-hour
 * strings through CustomTimeSerializer. The device is kept both as a numeric id and as an optional
 * Device object, and setDeviceObject keeps the id in step with the object.
 */
package com.brarano.base.spring.domain;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.brarano.base.persistence.RelayType;
import com.brarano.base.persistence.definition.IRelay;

import java.sql.Time;

public class Relay  implements IRelay
{	
	/**
	 * Table name for these records; unlike Device and Meter, this class does not extend
	 * BasePersistent.
	 */
	public static final String TABLE_NAME="switch";
        /**
         * Read through getSwitchIdentifier; within this class only the copy constructor assigns
         * it.
         */
        private Long switchId;
	/**
	 * Numeric device id; getDevice and getDeviceIdentifier both return it, and setDeviceObject
	 * overwrites it.
	 */
	private Long device;
        /**
         * Optional loaded device; setDevice changes only the numeric id and leaves this object as
         * it is.
         */
        private Device deviceObject = null;
	/**
	 * Primitive int, so the default constructor leaves relay 0.
	 */
	private int relay;
	private RelayType relayType;
	private Long phase;
	private String priority;
	private Time readyAt;    
	private Time switchOffFrom;
	private Time switchOffTo;
	private String mode;
	/**
	 * Temperature thresholds, each paired with a wattage; boxed, so each may be null.
	 */
	private Float lowTemp;
	private Float lowTempWatt;
	private Float highTemp;
	private Float highTempWatt;
	private String selector;    
	/**
	 * Boxed, so each calibration value may be null until set; toString then prints it as null.
	 */
	private Short calibrationState;
	private Float calibrationLowTempQuality;
	private Float calibrationHighTempQuality;
	private Long calibrationLowTs;
	private Long calibrationHighTs;
	private Long calibrationDoneTs;
	
	public Relay() { }

        /**
         * Copies every IRelay value field by field; the Device object is not copied and stays
         * null, so only the numeric device id carries over.
         */
        public Relay(IRelay re)
        {
            this.switchId = re.getSwitchIdentifier();
            this.device = re.getDeviceIdentifier();
            this.relay = re.getRelay();
            this.relayType= re.getRelayType();
            this.phase= re.getPhase();
            this.priority = re.getPriority();
            this.readyAt = re.getReadyAt();
            this.switchOffFrom = re.getSwitchOffFrom();
            this.switchOffTo = re.getSwitchOffTo();
            this.mode = re.getMode();
            this.lowTemp = re.getLowTemp();
            this.lowTempWatt = re.getLowTempWatt();
            this.highTemp = re.getHighTemp();
            this.highTempWatt = re.getHighTempWatt();
            this.selector = re.getSelector();
            this.calibrationState = re.getCalibrationState();
            this.calibrationLowTempQuality = re.getCalibrationLowTempQuality();
            this.calibrationHighTempQuality = re.getCalibrationHighTempQuality();
            this.calibrationLowTs = re.getCalibrationLowTs();
            this.calibrationHighTs = re.getCalibrationHighTs();
            this.calibrationDoneTs = re.getCalibrationDoneTs();
        }

	@Override
        public Long getSwitchIdentifier() { return this.switchId; }

	public Long getDevice() { return this.device; }
        public void setDevice(Long device) { this.device = device; }

        @Override
        public Long getDeviceIdentifier() { return this.device; }
        
        public Device getDeviceObject() { return this.deviceObject; }
        /**
         * A device sets the id from its getId, e.g. id 12 gives 12, while null sets the id to -1.
         */
        public void setDeviceObject(Device device) { this.deviceObject = device; if (device != null) { this.device = device.getId().longValue(); } else { this.device = -1L; } }    

	@Override
        public int getRelay() { return this.relay; }
	@Override
        public void setRelay(int relay) { this.relay = relay; }

	@Override
	public RelayType getRelayType() { return this.relayType;}
	@Override
	public void setRelayType(RelayType relayType) {this.relayType=relayType;}

	@Override
	public Long getPhase() { return this.phase; }
	@Override
	public void setPhase(Long phase) { this.phase = phase; }

	@Override
	public String getPriority() { return this.priority; }
	@Override
	public void setPriority(String priority) { this.priority = priority; }

	/**
	 * Serialized to JSON through CustomTimeSerializer, e.g. 18:30:00 becomes 06:30:00 PM; the same
	 * applies to switchOffFrom and switchOffTo.
	 */
	@JsonSerialize(using= CustomTimeSerializer.class)
	@Override
	public Time getReadyAt() { return this.readyAt; }
	@Override
	public void setReadyAt(Time readyAt) { this.readyAt = readyAt; }

	@JsonSerialize(using= CustomTimeSerializer.class)
	@Override
	public Time getSwitchOffFrom() { return this.switchOffFrom; }
	@Override
	public void setSwitchOffFrom(Time switchOffFrom) { this.switchOffFrom = switchOffFrom; }

	@JsonSerialize(using= CustomTimeSerializer.class)
	@Override
	public Time getSwitchOffTo() { return this.switchOffTo; }
	@Override
	public void setSwitchOffTo(Time switchOffTo) { this.switchOffTo = switchOffTo; }

	@Override
	public String getMode() { return this.mode; }
	@Override
	public void setMode(String mode) { this.mode = mode; }
	/**
	 * Reads the text mode as a three-way flag: ON gives true, OFF gives false, and null or any
	 * other mode gives null.
	 */
	public Boolean getModeBoolean()
        {
            // The ON/OFF check comes first, so other modes give null rather than false.
            if (getMode() != null && ("ON".equals(getMode()) || "OFF".equals(getMode())))
            {
                return "ON".equals(getMode());
            }
            return null;
        }

        @Override
	public Float getLowTemp() { return lowTemp; }
        @Override
	public void setLowTemp(Float lowTemp) { this.lowTemp = lowTemp; }
	@Override
	public Float getLowTempWatt() { return this.lowTempWatt; }	
	@Override
        public void setLowTempWatt(Float lowTempWatt) { this.lowTempWatt = lowTempWatt; }	
	@Override
	public Float getHighTemp() { return this.highTemp; }
	@Override
        public void setHighTemp(Float highTemp) { this.highTemp = highTemp; }
	@Override
	public Float getHighTempWatt() { return this.highTempWatt; }
	@Override
        public void setHighTempWatt(Float highTempWatt) { this.highTempWatt = highTempWatt; }
	@Override
	public String getSelector() { return this.selector; }
	@Override
        public void setSelector(String selector) { this.selector = selector; }    
        
	@Override
        public Short getCalibrationState() { return this.calibrationState; }
	@Override
        public void setCalibrationState(Short calibrationState) { this.calibrationState = calibrationState; }
	@Override
        public Float getCalibrationLowTempQuality() { return this.calibrationLowTempQuality; }
	@Override
        public void setCalibrationLowTempQuality(Float calibrationLowTempQuality) { this.calibrationLowTempQuality = calibrationLowTempQuality; }
	@Override
        public Float getCalibrationHighTempQuality() { return this.calibrationHighTempQuality; }
	@Override
        public void setCalibrationHighTempQuality(Float calibrationHighTempQuality) { this.calibrationHighTempQuality = calibrationHighTempQuality; }
	@Override
        public Long getCalibrationLowTs() { return this.calibrationLowTs; }
	@Override
        public void setCalibrationLowTs(Long calibrationLowTs) { this.calibrationLowTs = calibrationLowTs; }
	@Override
        public Long getCalibrationHighTs() { return this.calibrationHighTs; }
	@Override
        public void setCalibrationHighTs(Long calibrationHighTs) { this.calibrationHighTs = calibrationHighTs; }
	@Override
        public Long getCalibrationDoneTs() { return this.calibrationDoneTs; }
	@Override
        public void setCalibrationDoneTs(Long calibrationDoneTs) { this.calibrationDoneTs = calibrationDoneTs; }
        
        /**
         * Time fields print through Time.toString in 24-hour hh:mm:ss form, not the 12-hour JSON
         * form, and nulls print as null; the Device object is left out.
         */
        public String toString()
        {
            return "[switch="+getSwitchIdentifier()+
                    " device="+getDeviceIdentifier()+
                    " relay="+getRelay()+
                    " phase="+getPhase()+
                    " priority="+getPriority()+
                    " readyAt="+getReadyAt()+
                    " switchOffFrom="+getSwitchOffFrom()+
                    " switchOffTo="+getSwitchOffTo()+
                    " mode="+getMode()+
                    " LowTemp="+getLowTemp()+
                    " LowTempWatt="+getLowTempWatt()+
                    " HighTemp="+getHighTemp()+
                    " HighTempWatt="+getHighTempWatt()+
                    " Selector="+getSelector()+
                    " CalibrationState="+getCalibrationState()+
                    " CalibrationLowTempQuality="+getCalibrationLowTempQuality()+
                    " CalibrationHighTempQuality="+getCalibrationHighTempQuality()+
                    " CalibrationLowTs="+getCalibrationLowTs()+
                    " CalibrationHighTs="+getCalibrationHighTs()+
                    " CalibrationDoneTs="+getCalibrationDoneTs()+"]";
        }
}
