/*
 * Describes a relay's settings: its number and type, phase, priority, mode, selector, ready-at
 * time and switch-off window, low and high temperature points with their watt values, and
 * calibration state, qualities and timestamps. Switch and device identifiers have no setters here.
 */
package com.brarano.base.persistence.definition;

import com.brarano.base.persistence.RelayType;

import java.sql.Time;

public interface IRelay {
  /**
   * Named mode strings for getMode and setMode; setMode takes a plain String, so nothing in this
   * type limits it to these four values.
   */
  String MODE_ON = "ON";
  
  String MODE_AUTO = "AUTO";
  
  String MODE_OFF = "OFF";
  
  String MODE_MAN = "MAN";
  
  Long getSwitchIdentifier();
  
  Long getDeviceIdentifier();
  
  int getRelay();
  
  void setRelay(int relay);
  
  RelayType getRelayType();
  
  void setRelayType(RelayType relayType);
  
  Long getPhase();
  
  void setPhase(Long phase);
  
  /**
   * Priority is a String here, unlike the Integer priority of IDeviceType.
   */
  String getPriority();
  
  void setPriority(String priority);
  
  /**
   * java.sql.Time values hold a time of day, used for the ready-at time and both ends of the
   * switch-off window.
   */
  Time getReadyAt();
  
  void setReadyAt(Time readyAt);
  
  Time getSwitchOffFrom();
  
  void setSwitchOffFrom(Time switchOffFrom);
  
  Time getSwitchOffTo();
  
  void setSwitchOffTo(Time switchOffTo);
  
  String getMode();
  
  void setMode(String mode);
  
  Float getLowTemp();
  
  void setLowTemp(Float lowTemp);
  
  Float getLowTempWatt();
  
  void setLowTempWatt(Float lowTempWatt);
  
  Float getHighTemp();
  
  void setHighTemp(Float highTemp);
  
  Float getHighTempWatt();
  
  void setHighTempWatt(Float highTempWatt);
  
  String getSelector();
  
  void setSelector(String selector);
  
  /**
   * Calibration fields are all boxed types, so any of them may be null.
   */
  Short getCalibrationState();
  
  void setCalibrationState(Short calibrationState);
  
  Float getCalibrationLowTempQuality();
  
  void setCalibrationLowTempQuality(Float calibrationLowTempQuality);
  
  Float getCalibrationHighTempQuality();
  
  void setCalibrationHighTempQuality(Float calibrationHighTempQuality);
  
  Long getCalibrationLowTs();
  
  void setCalibrationLowTs(Long calibrationLowTs);
  
  Long getCalibrationHighTs();
  
  void setCalibrationHighTs(Long calibrationHighTs);
  
  Long getCalibrationDoneTs();
  
  void setCalibrationDoneTs(Long calibrationDoneTs);
}
