/*
 * Three-phase power sample under the P15S cid; the full constructor fixes the meter category to
 * MeterCategory.Any and passes every other value to PowerThreePhaseEvent.
 */
package com.brarano.base.event;

import com.brarano.base.persistence.MeterCategory;

public class Power15SecEvent extends PowerThreePhaseEvent
{
    public final static String P15S = "P15S";

    public Power15SecEvent(long ts, long meter, float watt1, float watt2, float watt3,
            float var1, float var2, float var3)
    {
        super(P15S, ts, meter, watt1, watt2, watt3, var1, var2, var3, MeterCategory.Any);
    }

    public Power15SecEvent(String cid) {
        super(cid);
    }
}
