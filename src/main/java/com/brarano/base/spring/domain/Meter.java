/*
 * Mutable persistent record of a meter: identity, owning home, type and purpose, network
 * addresses, reading rate and subscription. Several values are derived rather than stored. Hub
 * status comes from the type, and the MQTT topic from the MAC address or the id. The subscription
 * tier comes from the end date and type code, checked against the current clock. hubMeterId and
 * deviceId stay -1 until set.
 */
package com.brarano.base.spring.domain;

import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.persistence.MeterPurpose;
import com.brarano.base.persistence.MeterType;
import com.brarano.base.persistence.definition.IMeter;

import java.beans.Transient;
import java.sql.Date;

public class Meter extends BasePersistent<Long> implements IMeter
{
    /**
     * Wraps only the home id; getHomeIdentifier reads it directly, so it throws
     * NullPointerException while no home is set.
     */
    private class HomeDTO {
        long home;
    };

    public static final String TABLE_NAME = "meter";

    private Long id;
    private String name;
    private HomeDTO home;
    private MeterType type;
    private String ipAddress;
    private String macAddress;
    private long readingsPerMinute;
    private Date subscriptionUntil;
    private String subscriptionType;
    private MeterPurpose purpose;


    private long hubMeterId = -1L;
    private long deviceId = -1L;
    private String partner;

    public static final String BASIC="B";
    public static final String STANDARD="S";
    public static final String PREMIUM="P";

    @Override
    public Long getId() { return this.id; }
    public void setId(Long id) { this.id = id; }

    @Override
    public String getName() { return this.name; }
    @Override
    public void setName(String name) { this.name = name; }

    public HomeDTO getHome() { return this.home; }
    public void setHome(HomeDTO home) { this.home = home; }
    @Override
    public Long getHomeIdentifier() { return this.home.home; }

    @Override
    public MeterType getType() { return this.type; }
    @Override
    public void setType(MeterType type) { this.type = type; }

    /**
     * A meter with no type is never a hub; otherwise the flag comes from the type's DTO.
     */
    @Transient
    @Override
    public boolean isHub() { return this.type==null ? false : this.type.getDto().isHub; }

    @Override
    public String getMacAddress() { return macAddress; }
    @Override
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }

    @Override
    public String getIpAddress() { return ipAddress; }
    @Override
    public void setIpAddress(String ipAddress) { this.ipAddress=ipAddress; }

    @Override
    public long getReadingsPerMinute() { return this.readingsPerMinute; }
    @Override
    public void setReadingsPerMinute(long value) { this.readingsPerMinute=value; }

    /**
     * Aliases the id: getMeter unboxes it, so a null id throws, and setMeter replaces the id
     * itself.
     */
    @Transient
    @Override
    public long getMeter() { return this.id; }
    @Override
    public void setMeter(long meter) { this.id=meter; }

    @Transient
    @Override
    public String mqttTopic()
    {
        // Prefers the MAC address; a null or empty one falls back to the id as text, e.g. id 42
        // gives topic 42.
        return (getMacAddress()==null || getMacAddress().isEmpty() ? (""+getMeter()) : getMacAddress());
    }

    @Override
    public Date getSubscriptionUntil() { return subscriptionUntil; }
    @Override
    public void setSubscriptionUntil(Date value) { subscriptionUntil=value; }
    @Override
    public String getSubscriptionType() { return subscriptionType; }
    @Override
    public void setSubscriptionType(String value) { subscriptionType=value; }

    @Transient
    @Override
    public boolean isPremium()
    {
        // Holds the current time of day as well as the date, and compareTo works in milliseconds.
        // So a subscription is active only while its end instant lies strictly in the future, e.g.
        // an end date stored at midnight stops counting at that midnight.
        Date today=new Date(System.currentTimeMillis());
        boolean result=getSubscriptionUntil()!=null && today.compareTo(getSubscriptionUntil()) < 0;
        // The type code is read only for an active subscription; an expired or absent end date
        // gives false without reading it, and a null code on an active subscription throws.
        return !result?false:getSubscriptionType().equals(PREMIUM);
    }

    @Transient
    @Override
    public boolean isStandard()
    {
        Date today=new Date(System.currentTimeMillis());
        boolean result=getSubscriptionUntil()!=null && today.compareTo(getSubscriptionUntil()) < 0;
        return !result?false:getSubscriptionType().equals(STANDARD);
    }

    @Transient
    @Override
    public boolean isBasic()
    {
        // Basic is the fallback for an expired or missing end date or any code other than S or P,
        // e.g. an active S gives false and an expired P gives true.
        return !isStandard() && !isPremium();
    }

    /**
     * Null when no purpose is set.
     */
    @Transient
    @Override
    public MeterCategory getCategory() { return getPurpose()==null? null : getPurpose().getCategory(); }

    @Override
    public MeterPurpose getPurpose() { return this.purpose; }
    @Override
    public void setPurpose(MeterPurpose purpose) { this.purpose = purpose; }

    @Override
    public long getHubMeterId() { return hubMeterId; }
    @Override
    public void setHubMeterId(long hubMeterId) { this.hubMeterId = hubMeterId; }

    @Override
    public long getDeviceId() { return deviceId; }
    @Override
    public void setDeviceId(long deviceId) { this.deviceId = deviceId; }

    @Override
    public String getPartner() { return this.partner; }
    @Override
    public void setPartner(String partner) { this.partner = partner; }
}
