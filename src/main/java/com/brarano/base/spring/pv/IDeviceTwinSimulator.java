/*
 * Contract for a simulated device that takes a time and relay state, produces slope events and
 * reports temperature, power and calibration.
 */
package com.brarano.base.spring.pv;

import com.brarano.base.event.SlopeEvent;

public interface IDeviceTwinSimulator {
    int getRelayNr();
    void setCalibration(float lowTemp, float lowTempWatt, float maxTemp, float maxTempWatt);
    SlopeEvent simulate(long ts, boolean on);
    float getTemp();
    float getPowerUsage();
    boolean getState();
}
