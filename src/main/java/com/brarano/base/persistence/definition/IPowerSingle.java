/*
 * Extends the base power record with switch and relay numbers and watt, var, volt, temperature,
 * status and soc readings.
 */
package com.brarano.base.persistence.definition;

public interface IPowerSingle extends IPowerBaseEntity {
  long getSwitch();

  void setSwitch(long switchId);

  int getRelay();

  void setRelay(int relay);

  /**
   * Redeclares the inherited getWatt with the same signature; setWatt below makes watt writable
   * here, unlike in the base interface.
   */
  @Override
  Float getWatt();

  void setWatt(Float watt);

  Float getVar();

  void setVar(Float var);

  Float getVolt();

  void setVolt(Float volt);

  Float getTemp();

  void setTemp(Float temp);

  String getStatus();

  void setStatus(String status);

  Float getSoc();

  void setSoc(Float soc);
}
