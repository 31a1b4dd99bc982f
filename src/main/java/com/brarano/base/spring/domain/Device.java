/*
 * Mutable persistent record of one device, holding its meter link, phase type and confidence,
 * device type, wattage and count, exposed through IDevice. The id constructor gives two reserved
 * ids, -1 and -2, fixed display names. getMeterPkey and toString report a missing meter link as
 * -1.
 */
package com.brarano.base.spring.domain;

import com.brarano.base.persistence.PhaseType;
import com.brarano.base.persistence.definition.IDevice;
import com.brarano.base.persistence.definition.IDeviceType;

public class Device extends BasePersistent<Long> implements IDevice
{
	public static final String TABLE_NAME="device";
	private Long id;
	private Long meter;
	private String name;	
	private Long quality;
	private Long phaseType;
	private Long phaseConfidence;
        private DeviceType deviceType;
	private Float watt;
	private Long count;
        
	public Device() { }
        
        /**
         * Only ids -1 and -2 get a name here, and any other id leaves name null; a null id throws
         * NullPointerException when unboxed.
         */
        public Device(Long id) 
        { 
            this.id = id; 
            if (id.longValue() == -1) name = "(-1)NONE"; else if (id.longValue() == -2) name = "(-2)BASE";
        }

	@Override
	public Long getId() { return this.id; }
	@Override
	public void setId(Long id) { this.id = id; }

	public Long getMeter() { return this.meter; }
	public void setMeter(Long meter) { this.meter = meter; }

	@Override
	public String getName() { return this.name; }
	@Override
	public void setName(String name) { this.name = name; }
        
	@Override
	public Long getQuality() { return this.quality; }
	@Override
	public void setQuality(Long quality) { this.quality = quality; }

	@Override
	public Long getPhaseType() {return this.phaseType;}
	@Override
	public void setPhaseType(Long phaseType) {this.phaseType = phaseType;}

	/**
	 * A new PhaseType is built on each call, so the text always follows the current phase type and
	 * confidence.
	 */
	@Override
	public String getPhaseTypeString() { return new PhaseType(getPhaseType(),getPhaseConfidence()).getPhaseString(); }

	@Override
	public Long getPhaseConfidence() { return this.phaseConfidence; }
	@Override
	public void setPhaseConfidence(Long confidence) { this.phaseConfidence = confidence; }        

	/**
	 * Same value as getId; the device's own id doubles as its device identifier.
	 */
	@Override
        public Long getDevice() { return this.id; }
        
	@Override
        public Long getMeterPkey()
        {
            // A missing meter is reported as -1 rather than null, e.g. meter null gives -1 and
            // meter 7 gives 7.
            return getMeter() == null ? -1L : getMeter();
        }

	@Override
	public DeviceType getDeviceType() { return this.deviceType; }
	/**
	 * Accepts any IDeviceType but stores it cast to DeviceType, so any other implementation throws
	 * ClassCastException.
	 */
	@Override
	public void setDeviceType(IDeviceType type) { this.deviceType = (DeviceType)type; }
        
	@Override
	public Float getWatt() { return this.watt; }
	@Override
	public void setWatt(Float watt) { this.watt = watt; }

	@Override
	public Long getCount() { return this.count; }
	@Override
	public void setCount(Long count) { this.count = count; }
        
        /**
         * Empty text stands for a missing type, watt or count, and -1 for a missing meter.
         */
        public String toString()
        {
            return "[device="+getDevice()+
                    " del="+(getDeleted()?"YES":"NO")+
                    " M="+(getMeter()!=null?getMeter():-1L)+
                    " quality="+getQuality()+
                    " phType="+getPhaseType()+
                    " phConf="+getPhaseConfidence()+
                    " type="+((getDeviceType() == null) ? "" : getDeviceType().getName())+
                    " watt="+(getWatt() == null ? "" : getWatt())+
                    " count="+(getCount() == null ? "" : getCount())+
                    " name="+getName()+"]";
        }
}
