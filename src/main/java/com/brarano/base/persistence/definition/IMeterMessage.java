/*
 * Describes a message tied to a meter, with text, a primitive timestamp and a MeterStatus; it does
 * not extend IBase, so it has no deleted flag.
 */
package com.brarano.base.persistence.definition;

import com.brarano.base.persistence.MeterStatus;

public interface IMeterMessage {
  long getMeter();

  void setMeter(long meter);

  String getMessage();

  void setMessage(String message);

  long getTs();

  void setTs(long ts);

  MeterStatus getStatus();

  void setStatus(MeterStatus status);
}
