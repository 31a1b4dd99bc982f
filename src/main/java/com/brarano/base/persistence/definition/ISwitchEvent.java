/*
 * Describes an event keyed by timestamp, meter, switch and relay, carrying a status string; every
 * field except status is a primitive.
 */
package com.brarano.base.persistence.definition;

public interface ISwitchEvent {
  long getTs();
  
  void setTs(long ts);
  
  long getMeter();
  
  void setMeter(long meter);
  
  long getSwitch();
  
  void setSwitch(long switchId);
  
  int getRelay();
  
  void setRelay(int relay);
  
  String getStatus();
  
  void setStatus(String status);
}
