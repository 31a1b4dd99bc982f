/*
 * Contract for a relay-switched device exposing its id, state, power draw, schedule times, mode,
 * phase, priority and linked device twin.
 */
package com.brarano.base.spring.pv;

import com.brarano.base.spring.domain.Switch;

import java.sql.Time;

public interface ISwitchableDevice {

    String getId();

    /**
     * The boxed return lets the state be null, while setState accepts only a primitive value.
     */
    Boolean getState();

    void setState( boolean state);

    String getStateString();

    Float getPowerUsageWatt();

    Switch getSwitch();

    Time getReadyAt();

    Time getSwitchOffFrom();

    Time getSwitchOffTo();

    Boolean getModeBoolean();

    boolean isModeManual();

    String getMode();

    DeviceTwin getDeviceTwin();

    int getRelayNr();
    Long getPhase();
    String getPriority();
    float getPriorityMultiplier();

}
