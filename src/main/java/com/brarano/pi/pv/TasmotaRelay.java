/*
 * A Tasmota relay that is switched over MQTT through the TasmotaController singleton, which must
 * exist before any instance is built. setState sends POWER only when the reported state is unknown
 * or differs, and stores the requested state as twin state. In manual mode it does neither.
 * waSwitchFirst keeps the topic layout seen last, for building command topics.
 */
package com.brarano.pi.pv;

import com.brarano.base.spring.domain.Relay;
import com.brarano.base.spring.domain.Switch;
import com.brarano.base.spring.pv.DeviceTwin;

public class TasmotaRelay extends GenericRelay {
	private boolean waSwitchFirst = true;

	public TasmotaRelay(Switch switc, Relay relay, DeviceTwin deviceTwin) {
		super(switc, relay, deviceTwin);

		TasmotaController.getSingleton().registerSwitch(this);
	}

	@Override
	public void setState(boolean state) {
		if (isModeManual()) {
			// never send commands to a switc with setup.mode=manual
			return;
		}

		if (realState == null || realState != state) {
			TasmotaController.getSingleton().setSwitchState(this, state);
		}

		this.twinState = state;
	}

	public boolean isWaSwitchFirst() {
		return waSwitchFirst;
	}

	public void setWaSwitchFirst(boolean waSwitchFirst) {
		this.waSwitchFirst = waSwitchFirst;
	}

	@Override
	public String getRelaySelector() {
		// For example, selector "wa_switch_0" and relay 1 give "wa_switch_0-1".
		return switc.getSelector() + "-" + relay.getRelay();
	}
}
