/*
 * Describes a meter with its type, category and purpose, IP and MAC address, reading rate,
 * subscription end and type, hub and device links and a partner, plus the inherited deleted flag.
 * Category, isHub and the home identifier have no setters here, so only the implementing class
 * decides them.
 */
package com.brarano.base.persistence.definition;

import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.persistence.MeterPurpose;
import com.brarano.base.persistence.MeterType;

import java.sql.Date;

public interface IMeter extends IBase {
  /**
   * Five reserved negative meter values, -1 through -5, typed as primitive long to match getMeter.
   */
  long METER_NONE = -1L;

  long METER_STORM = -2L;

  long METER_WEB_BACK = -3L;

  long METER_MONITORING = -4L;

  long METER_MQTT = -5L;

  long getMeter();

  void setMeter(long meter);

  MeterType getType();

  void setType(MeterType type);

  boolean isHub();

  String getName();

  void setName(String name);

  Long getHomeIdentifier();

  String getIpAddress();

  void setIpAddress(String ipAddress);

  String getMacAddress();

  void setMacAddress(String macAddress);

  long getReadingsPerMinute();

  void setReadingsPerMinute(long readingsPerMinute);

  /**
   * mqttTopic lacks the get prefix used by the other accessors, so bean-style property
   * introspection will not treat it as a property.
   */
  String mqttTopic();

  /**
   * java.sql.Date is the SQL DATE type, so the subscription end is held as a day value.
   */
  Date getSubscriptionUntil();

  void setSubscriptionUntil(Date subscriptionUntil);

  String getSubscriptionType();

  void setSubscriptionType(String subscriptionType);

  /**
   * These three tier checks have no setters; only the implementing class determines them.
   */
  boolean isPremium();

  boolean isStandard();

  boolean isBasic();

  MeterCategory getCategory();

  MeterPurpose getPurpose();

  void setPurpose(MeterPurpose purpose);

  long getHubMeterId();

  void setHubMeterId(long hubMeterId);

  long getDeviceId();

  void setDeviceId(long deviceId);

  String getPartner();

  void setPartner(String partner);
}
