/*
 * Describes a device record with a name, quality, phase type and confidence, a linked device type,
 * watt and count values, plus the inherited deleted flag.
 */
package com.brarano.base.persistence.definition;

public interface IDevice extends IBase {
  /**
   * Two reserved negative device values typed as primitive long, while getDevice returns a boxed
   * Long, so comparing them with == unboxes the result.
   */
  long DEVICE_NONE = -1L;
  
  long DEVICE_BASE = -2L;
  
  Long getDevice();
  
  void setId(Long id);
  
  String getName();
  
  void setName(String name);
  
  Long getQuality();
  
  void setQuality(Long quality);
  
  Long getPhaseType();
  
  void setPhaseType(Long phaseType);
  
  String getPhaseTypeString();
  
  Long getPhaseConfidence();
  
  void setPhaseConfidence(Long phaseConfidence);
  
  /**
   * No setter is declared here for the meter key or for the value returned by getDevice.
   */
  Long getMeterPkey();
  
  IDeviceType getDeviceType();
  
  void setDeviceType(IDeviceType deviceType);
  
  Float getWatt();
  
  void setWatt(Float watt);
  
  Long getCount();
  
  void setCount(Long count);
}
