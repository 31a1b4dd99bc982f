/*
 * Relay whose selector is "evcc/loadpoints/" plus a per-instance number from a static counter; it
 * registers itself with the controller on construction.
 */
package com.brarano.pi.pv;

import com.brarano.base.spring.domain.Relay;
import com.brarano.base.spring.domain.Switch;
import com.brarano.base.spring.pv.DeviceTwin;

public class EvccRelay extends GenericRelay {
    /**
     * Reset to 1 by EvccController.init, so the n-th relay created after it gets id n.
     */
    private static int counter = 1;
    private int id = counter++;

    public static void init() {
        counter = 1;
    }

    public EvccRelay(Switch switc, Relay relay, DeviceTwin deviceTwin) {
        super(switc, relay, deviceTwin);
        // Needs EvccController.init to have run, since getSingleton is null before that.
        EvccController.getSingleton().registerSwitch(this);
    }

    @Override
    public void setState(boolean state) {
        if (isModeManual()) {
            return;
        }
        if ((realState == null || realState.booleanValue() != state)) {
            EvccController.getSingleton().setSwitchState(this, state);
        }
        twinState = state;
    }

    @Override
    public String getRelaySelector() {
        return EvccController.EVCC_TOPIC + EvccController.LOADPOINTS+ id;
    }

    @Override
    public boolean isModeManual() {
        return true;
    }

}
