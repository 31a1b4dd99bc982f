/*
 * Drives a relay through a Loxone control by delegating to the LoxoneController singleton. The
 * constructor registers the relay, so LoxoneController must be initialized first. setState sends a
 * command only when the known real state differs from the request or is not yet known.
 */
package com.brarano.pi.pv;

import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.domain.Relay;
import com.brarano.base.spring.domain.Switch;
import com.brarano.base.spring.pv.DeviceTwin;

import cz.smarteon.loxone.app.Control;

public class LoxoneRelay extends GenericRelay {

    private static final WaLogger logger = new WaLogger(LoxoneRelay.class);

    private Control control;

    public LoxoneRelay(Switch switc, Relay relay, DeviceTwin deviceTwin) {
        super(switc, relay, deviceTwin);
        LoxoneController.getSingleton().registerSwitch(this);
    }

    @Override
    public void setState(boolean state) {
        // In manual mode the request is dropped and twinState keeps its old value.
        if (this.isModeManual()) {
            logger.warn("setState({}) ignore in MAN mode", state);
            return;
        }
        // A null realState means no state has been received yet, so the command is always sent.
        if (realState == null || (realState.booleanValue() != state)) {
            LoxoneController.getSingleton().setSwitchState(this, state);
        }
        this.twinState = state;
    }

    @Override
    public String getRelaySelector() {
        // Returns the relay's selector as it is, which LoxoneController.findControl expects in
        // "room/control" form.
        return relay.getSelector();
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
