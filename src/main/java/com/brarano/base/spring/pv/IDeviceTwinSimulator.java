package com.brarano.base.spring.pv;

import com.brarano.base.event.SlopeEvent;

/**
 * Simulates a device. simulate returns a SlopeEvent for the given state at ts.
 */
public interface IDeviceTwinSimulator {
    int getRelayNr();
    void setCalibaration(float zeroTempWatt, float maxTempWatt, float zeroTemp, float maxTemp);
    SlopeEvent simulate(long ts, boolean on);
    float getTemp();
    float getPowerUsage();
    boolean getState();
}
