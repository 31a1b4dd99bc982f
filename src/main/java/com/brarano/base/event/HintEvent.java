/*
 * Hint event for the disaggregation algorithm, built either from its full constructor or as an
 * empty prototype from newInstance that setValues then fills from a tag map. getJson writes every
 * stored field, defaults included, while toString shows only the optional ones that are set. The
 * three PowerUsageEvent slots are transient working data that callers attach through their
 * setters; getJson never emits them. The type field selects which of the other fields matter, as
 * listed in the type comment below.
 */
package com.brarano.base.event;

import com.brarano.base.util.WseRuntimeException;

import java.util.Map;

public class HintEvent extends Event {

    /**
     * Cid passed to the base class for every hint; newInstance uses it to build an empty
     * prototype.
     */
    public final static String HINT = "HINT";

    // an event of this type carries a hint for the disaggregation algorithm

    // a hint can have the following types:
    // BEFORE - nothing chosen, only timestamp of algorithm result (tsPuse)
    // CONFIRM - device choices confirmed (device)
    // CHANGE - change choices (device, wrongDevice, tsPuse)
    // ASSIGN - disassociate usage event, without confirmation (device, tsPuse, delete)

    private long device;
    /**
     * Holds one of the TYPE_ constants; getTypeString reports any other value as "invalid type N".
     */
    private long type;
    private long tsPuse;

    /**
     * A value of -1 means no wrong device: setValues stores -1 when the tag is absent and toString
     * skips it.
     */
    private long wrongDevice;
    private long tsPuse2;
    private long tsPuse3;
    private boolean delete;
    
    // these information fields are not stored but filled case by case
    private transient PowerUsageEvent puse1 = null;
	private transient PowerUsageEvent puse2 = null;
	private transient PowerUsageEvent puse3 = null;
    
    public static final long TYPE_BEFORE = 0;
    public static final long TYPE_CONFIRM = 1;
    public static final long TYPE_CHANGE = 2;
    public static final long TYPE_ASSIGN = 3;

    /**
     * Sets only the cid, so all fields keep their defaults until setValues runs.
     */
    protected HintEvent(String cid) {
        super(cid);
    }

    /**
     * The hint argument is stored as type and tsPuse1 as tsPuse.
     */
    public HintEvent(long ts, long meter, long device, long hint, long tsPuse1, long wrongDevice,
                     long tsPuse2, long tsPuse3, boolean delete) {

        super(HINT, ts, meter);
        this.device = device;
        this.type = hint;
        this.tsPuse = tsPuse1;
        this.wrongDevice = wrongDevice;
        this.tsPuse2 = tsPuse2;
        this.tsPuse3 = tsPuse3;
        this.delete = delete;
    }


    @Override
    public Event newInstance() {
        return new HintEvent(HINT);
    }

    @Override
    public void setValues(Map<String, Object> tag) {
        super.setValues(tag);

        // A device of -1 is accepted, but a missing device or any value below it, such as -2,
        // throws before any field is set.
        if ( tag.get("device") == null || getLong(tag.get("device")) < -1 )
            throw new WseRuntimeException("invalid device for Hint: " + tag.get("device"));

        // device is always present
        setDevice(getLong(tag.get("device")));
        // The Long setters ignore null, so if the conversion yields null the field keeps its
        // current value, which is 0 on a fresh prototype.
        setType(getLong(tag.get("type")));
        setTsPuse(getLong(tag.get("tsPuse")));

        // The absent case is reset to -1 explicitly rather than left at 0, so a missing tag reads
        // as no wrong device.
        if(tag.get("wrongDevice") != null)
            setWrongDevice(getLong(tag.get("wrongDevice")));
        else setWrongDevice(-1L);

        // set delete
        setDelete(getBoolean(tag.get("delete")));

        // Absent tsPuse2 and tsPuse3 stay untouched, so a fresh instance keeps 0, which toString
        // treats as unset.
        if(tag.get("tsPuse2") != null)
            setTsPuse2(getLong(tag.get("tsPuse2")));

        if(tag.get("tsPuse3") != null)
            setTsPuse3(getLong(tag.get("tsPuse3")));

    }

    @Override
    public String getJson() {
        // The cid is quoted and the numbers and boolean are written raw; the cid is not escaped.
        StringBuilder s = new StringBuilder("{");
        s.append("\"cid\":\"").append(getCid()).append("\", ");
        s.append("\"ts\":").append(getTs()).append(", ");
        s.append("\"meter\":").append(getMeter()).append(", ");
        s.append("\"device\":").append(getDevice()).append(", ");
        s.append("\"type\":").append(getType()).append(", ");
        s.append("\"tsPuse\":").append(getTsPuse()).append(", ");
        s.append("\"wrongDevice\":").append(getWrongDevice()).append(", ");
        s.append("\"delete\":").append(getDelete()).append(", ");
        s.append("\"tsPuse2\":").append(getTsPuse2()).append(", ");
        s.append("\"tsPuse3\":").append(getTsPuse3()).append("}");
        return  s.toString();
    }



    public long getDevice() {return device;}
    public void setDevice(long val) {device = val;}
    /**
     * The name comes from EventFactory's lookup for the stored id.
     */
    public String getDeviceName(){ return EventFactory.getDeviceName(getDevice());}

    public long getType() {return type;}
    public void setType(Long val) { if (val != null) type = val; }
    public String getTypeString(){
        // Narrows to int for the switch; the constants are 0 to 3, so the casts keep their values.
        switch ((int)getType()){
            case (int)HintEvent.TYPE_BEFORE: return "BEFORE";
            case (int)HintEvent.TYPE_CONFIRM: return "CONFIRM";
            case (int)HintEvent.TYPE_CHANGE: return "CHANGE";
            case (int)HintEvent.TYPE_ASSIGN: return "ASSIGN";
            default: return "invalid type " + getType();
        }
    }
    
    /**
     * The getters box to Long, and the Long setters below ignore null so a missing value never
     * overwrites a field.
     */
    public Long getTsPuse() {return tsPuse;}
    public void setTsPuse(Long val) { if (val != null) tsPuse = val; }

    public Long getWrongDevice() {
        return wrongDevice;
    }
    public void setWrongDevice(Long val) {if(val != null) wrongDevice = val;}
    public String getWrongDeviceName(){ return EventFactory.getDeviceName(getWrongDevice());}

    public Long getTsPuse2() {
        return tsPuse2;
    }
    public void setTsPuse2(Long val) {if(val != null) tsPuse2 = val;}
    
    public Long getTsPuse3() {
        return tsPuse3;
    }
    public void setTsPuse3(Long val) {if(val != null) tsPuse3 = val;}

    public boolean getDelete(){ return delete;}
    public void setDelete(boolean val){delete = val;}

	public PowerUsageEvent getPuse1() {
		return puse1;
	}

	public void setPuse1(PowerUsageEvent puse1) {
		this.puse1 = puse1;
	}

	public PowerUsageEvent getPuse2() {
		return puse2;
	}

	public void setPuse2(PowerUsageEvent puse2) {
		this.puse2 = puse2;
	}

	public PowerUsageEvent getPuse3() {
		return puse3;
	}

	public void setPuse3(PowerUsageEvent puse3) {
		this.puse3 = puse3;
	}
    
	@Override
    public String toString() {
        // Example: type CHANGE with tsPuse 0, tsPuse2 set, wrongDevice 5 and delete false prints
        // tsPuse2 and wrongDevice but neither tsPuse nor delete.
        String result = super.toString() + " device=" + getDeviceName() + " type=" + getTypeString();
        
        if(getTsPuse() != 0){
        	result += " tsPuse=" + tsToString(getTsPuse());
        }
        
        if(getTsPuse2() != 0){
        	result += " tsPuse2=" + tsToString(getTsPuse2());
        }
        
        if(getTsPuse3() != 0){
        	result += " tsPuse3=" + tsToString(getTsPuse3());
        }
        
        if(getWrongDevice() != -1) {
            result += " wrongDevice=" + getWrongDeviceName();
        }

        if(getDelete())
            result += " delete=" + getDelete();

        return result;
    }

}
