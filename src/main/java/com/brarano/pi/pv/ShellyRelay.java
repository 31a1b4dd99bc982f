/*
 * Drives a Shelly relay through the ShellyController singleton, registering itself on
 * construction. setState sends a command only when the real state is unknown or differs, and it
 * always records the request as twinState.
 */
package com.brarano.pi.pv;

import com.brarano.base.spring.domain.Relay;
import com.brarano.base.spring.domain.Switch;
import com.brarano.base.spring.pv.DeviceTwin;

public class ShellyRelay extends GenericRelay {

    public ShellyRelay(Switch switc, Relay relay, DeviceTwin deviceTwin) {
        super(switc, relay, deviceTwin);
        ShellyController.getSingleton().registerSwitch(this);
    }

    @Override
    public void setState(boolean state) {
        // Manual mode drops the request silently and leaves twinState unchanged.
        if (this.isModeManual()) {
            return;
        }
        if (realState == null || (realState.booleanValue() != state)) {
            ShellyController.getSingleton().setSwitchState(this, state);
        }
        this.twinState = state;
    }

    @Override
    public String getRelaySelector() {
        // Produces the key, for example "abc-0", that messageArrived rebuilds from the topic's id
        // and relay segments.
        return switc.getSelector() + ShellyController.SWITCH_RELAY_SEPARATOR + relay.getRelay();
    }
}
