/*
 * Adapts one relay output of a Switch to ISwitchableDevice. Timing windows, mode, phase and
 * priority are read from the Relay settings, while the on/off state is held locally and changes
 * only through setRealState. Subclasses add just the relay selector.
 */
package com.brarano.pi.pv;

import com.brarano.base.spring.domain.Relay;
import com.brarano.base.spring.domain.Switch;
import com.brarano.base.spring.pv.DeviceTwin;
import com.brarano.base.spring.pv.ISwitchableDevice;

import java.sql.Time;

/**
 * Generic base class for switched relay devices
 */
public abstract class GenericRelay implements ISwitchableDevice {
  protected Switch switc;
  protected Relay relay;
  protected DeviceTwin deviceTwin;

  /**
   * Timestamp of the last state or power report; null until setRealState or setPowerUsageWatt is
   * first called.
   */
  protected Long lastUpdate = null;

  /**
   * Both stay null until the first setRealState, so getStateString returns "?" until then.
   */
  protected Boolean twinState = null;
  protected Boolean realState = null;

  public GenericRelay(Switch switchDevice, Relay relay, DeviceTwin deviceTwin) {
    this.switc = switchDevice;
    this.relay = relay;
    this.deviceTwin = deviceTwin;
  }

  @Override
  public String getId() {
    // Joins the switch id and the relay number; for example, switch 7 with relay 2 gives "7-2".
    return Long.toString(switc.getId()) + "-" + relay.getRelay();
  }

  /**
   * The reported state and the twin state are set to the same value, so getState returns the last
   * hardware report.
   */
  void setRealState(long ts, boolean state) {
    this.lastUpdate = ts;
    this.realState = state;
    this.twinState = state;
  }

  @Override
  public Boolean getState() {
    return twinState;
  }

  @Override
  public String getStateString() {
    return getState() == null ? "?" : ((getState()) ? "ON" : "OFF");
  }

  @Override
  public Float getPowerUsageWatt() {
    // No measured value is kept; setPowerUsageWatt below stores only its timestamp.
    return null;
  }

  public void setPowerUsageWatt(long ts, float watt) {
    this.lastUpdate = ts;
  }

  @Override
  public Switch getSwitch() {
    return switc;
  }

  @Override
  public Time getReadyAt() {
    return relay.getReadyAt();
  }

  @Override
  public Time getSwitchOffFrom() {
    return relay.getSwitchOffFrom();
  }

  @Override
  public Time getSwitchOffTo() {
    return relay.getSwitchOffTo();
  }

  public Integer getRelayNumber() {
    return relay.getRelay();
  }

  public abstract String getRelaySelector();

  @Override
  public Boolean getModeBoolean() {
    return relay.getModeBoolean();
  }

  @Override
  public boolean isModeManual() {
    return relay.getMode().equals("MAN");
  }

  @Override
  public String getMode() {
    return relay.getMode();
  }

  @Override
  public int getRelayNr() {
    return relay.getRelay();
  }

  @Override
  public Long getPhase() {
    return relay.getPhase();
  }

  @Override
  public DeviceTwin getDeviceTwin() {
    return deviceTwin;
  }

  @Override
  public String getPriority() {
    return relay.getPriority();
  }

  @Override
  public float getPriorityMultiplier() {
    // Priority "A" doubles the weight and "B" scales it by 1.25; any other priority gets 1.0.
    switch (relay.getPriority()) {
      case "A":
        return 2.0f;

      case "B":
        return 1.25f;
    }
    return 1.0f;
  }

  @Override
  public String toString() {
    return "[switch=" + getSwitch() + " state=" + getStateString() + " relay=" + relay.toString() + "]";
  }
}
