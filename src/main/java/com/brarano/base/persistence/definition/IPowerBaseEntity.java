/*
 * Timestamp, meter id and a nullable watt reading shared by IPowerEntity and IPowerSingle.
 */
package com.brarano.base.persistence.definition;

public interface IPowerBaseEntity {
  long getTs();

  void setTs(long ts);

  long getMeter();

  void setMeter(long meter);

  Float getWatt();
}
