package com.brarano.base.event;

import com.brarano.base.persistence.MeterCategory;

/**
 * Constructors pass every value through to PowerSingleEvent with the PS15 cid.
 */
public class PowerSingle15SecEvent extends PowerSingleEvent {
    // single device power, 15 second interval
    public final static String PS15 = "PS15";

    public PowerSingle15SecEvent(long ts, long meter, long ownMeterId, int relayNum, Float watt,
                                 Float var,  Float voltage, Float temperature, String status, Float soc, MeterCategory category) {
        super(PS15, ts, meter, ownMeterId, relayNum, watt, var, voltage, temperature, status, soc, category);
    }

    /**
     * Takes only the cid, so the values have to be set afterwards.
     */
    public PowerSingle15SecEvent(String cid) {
        super(cid);
    }

    @Override
    public Event newInstance() {
        return new PowerSingle15SecEvent(PS15);
    }
}
