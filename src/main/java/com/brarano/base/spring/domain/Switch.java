/*
 * Holds one switch record as a mutable bean: its meter link, brand, type, selector, address, relay
 * settings, login fields and a list of Relay objects. It implements the ISwitch contract so that
 * any other ISwitch can be copied into it, and it inherits a deleted flag and Long-keyed identity
 * from BasePersistent.
 */
package com.brarano.base.spring.domain;

import com.brarano.base.persistence.SwitchType;
import com.brarano.base.persistence.definition.ISwitch;

import java.util.ArrayList;
import java.util.List;

public class Switch extends BasePersistent<Long> implements ISwitch {
	public static final String TABLE_NAME = "switch";
	/**
	 * Backs getId, getSwitch and setSwitch alike, so the switch number and the persistence id are
	 * always the same value.
	 */
	private Long id;
	/**
	 * Read through both getMeter and getMeterIdentifier; null means no meter, which toString
	 * prints as -1.
	 */
	private Long meter;
	private String brand;
	private SwitchType switchType;
	private String selector;
	private String ip;
	private int relayCount;
	private int samplesPerMinute;
	private String loginUser;
	private String loginPass;
    /**
     * Starts as an empty list; getRelays hands out this live list and setRelays swaps in the
     * caller's list as is.
     */
    private List<Relay> relays = new ArrayList<Relay>();
	public Switch() {
	}

	/**
	 * Copies the ISwitch fields one by one; samplesPerMinute and relays are not read from the
	 * source, so they keep 0 and a new empty list.
	 */
	public Switch(final ISwitch sw) {
		this.deleted = sw.getDeleted();
		this.id = sw.getSwitch();
		this.meter = sw.getMeterIdentifier();
		this.brand = sw.getBrand();
		this.switchType = sw.getSwitchType();
		this.selector = sw.getSelector();
		this.ip = sw.getIp();
		this.relayCount = sw.getRelayCount();
		this.loginUser = sw.getLoginUser();
		this.loginPass = sw.getLoginPass();
    }

	@Override
	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	@Override
	public Long getSwitch() {
		return id;
	}

	@Override
	public void setSwitch(final long switchId) {
		this.id = switchId;
	}

	@Override
	public int getRelayCount() {
		return relayCount;
	}

	@Override
	public void setRelayCount(final int relayCount) {
		this.relayCount = relayCount;
	}

	public Long getMeter() {
		return meter;
	}

	public void setMeter(final Long meter) {
		this.meter = meter;
	}

	@Override
	public Long getMeterIdentifier() {
		return meter;
	}

	@Override
	public String getBrand() {
		return brand;
	}

	@Override
	public void setBrand(final String brand) {
		this.brand = brand;
	}

	@Override
	public SwitchType getSwitchType() {
		return switchType;
	}

	@Override
	public void setSwitchType(final SwitchType switchType) {
		this.switchType = switchType;
	}

	@Override
	public String getSelector() {
		return selector;
	}

	@Override
	public void setSelector(final String selector) {
		this.selector = selector;
	}

	@Override
	public String getIp() {
		return ip;
	}

	@Override
	public void setIp(final String ip) {
		this.ip = ip;
	}

	public List<Relay> getRelays() {
		return relays;
	}

	public void setRelays(List<Relay> relays) {
		this.relays = relays;
	}

	@Override
	public int getSamplesPerMinute() {
		return samplesPerMinute;
	}

	@Override
	public void setSamplesPerMinute(final int samplesPerMinute) {
		this.samplesPerMinute = samplesPerMinute;
	}

	@Override
	public String getLoginUser() {
		return loginUser;
	}

	@Override
	public void setLoginUser(final String loginUser) {
		this.loginUser = loginUser;
	}

	@Override
	public String getLoginPass() {
		return loginPass;
	}

	@Override
	public void setLoginPass(final String loginPass) {
		this.loginPass = loginPass;
	}

	@Override
	public String toString() {
		// @formatter:off
		return "[switch=" + getSwitch() + " del=" + (getDeleted() ? "YES" : "NO") + " M=" + (getMeter() != null ? getMeter() : -1) + " brand=" + getBrand() + " switchType="
				+ getSwitchType() + " selector=" + getSelector() + " relayCount=" + getRelayCount() + " ip=" + getIp() + " loginUser="
				+ getLoginUser() + " loginPass=" + getLoginPass() + "]";
		// @formatter:on
	}
}
