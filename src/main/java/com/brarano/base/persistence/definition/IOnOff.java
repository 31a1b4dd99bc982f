/*
 * Describes an on/off record with watt and var values, a duration, type, device id, confidence and
 * two timestamps for next phase and hint, every field a boxed type that may be null.
 */
package com.brarano.base.persistence.definition;

public interface IOnOff {
  Float getWatt();

  void setWatt(Float watt);

  Float getVar();

  void setVar(Float var);

  Long getDuration();

  void setDuration(Long duration);

  Long getType();

  void setType(Long type);

  Long getDevice();

  void setDevice(Long device);

  Long getConfidence();

  void setConfidence(Long confidence);

  Long getNextPhaseTs();

  void setNextPhaseTs(Long nextPhaseTs);

  Long getHintTs();

  void setHintTs(Long hintTs);
}
