/*
 * Describes a switch with brand, type, selector, IP, relay count, samples per minute and login
 * user and password, plus the inherited deleted flag.
 */
package com.brarano.base.persistence.definition;

import com.brarano.base.persistence.SwitchType;

public interface ISwitch extends IBase {
  /**
   * getSwitch returns a boxed Long while setSwitch takes a primitive long, so the id read back may
   * be null but can never be set to null.
   */
  Long getSwitch();
  
  void setSwitch(long switchId);
  
  /**
   * The meter identifier has no setter here.
   */
  Long getMeterIdentifier();
  
  String getBrand();
  
  void setBrand(String brand);
  
  SwitchType getSwitchType();
  
  void setSwitchType(SwitchType switchType);
  
  String getSelector();
  
  void setSelector(String selector);
  
  String getIp();
  
  void setIp(String ip);
  
  int getRelayCount();
  
  void setRelayCount(int relayCount);
  
  int getSamplesPerMinute();
  
  void setSamplesPerMinute(int samplesPerMinute);
  
  String getLoginUser();
  
  void setLoginUser(String loginUser);
  
  String getLoginPass();
  
  void setLoginPass(String loginPass);
}
