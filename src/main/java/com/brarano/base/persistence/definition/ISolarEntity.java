/*
 * Describes a reading keyed by timestamp, meter and phase, with a primitive float watt that cannot
 * be null and a nullable Float usage.
 */
package com.brarano.base.persistence.definition;

public interface ISolarEntity {
  long getTs();
  
  void setTs(long ts);
  
  long getMeter();
  
  void setMeter(long meter);
  
  long getPhase();
  
  void setPhase(long phase);
  
  float getWatt();
  
  void setWatt(float watt);
  
  Float getUsage();
  
  void setUsage(Float usage);
}
