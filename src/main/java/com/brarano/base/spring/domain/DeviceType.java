/*
 * Stores one device type's id, name, priority and three flags in plain fields behind the
 * IDeviceType getters and setters; the deleted flag comes from BasePersistent. No getter computes
 * or checks anything, so each returns whatever its setter last stored, or null for a field never
 * set.
 */
package com.brarano.base.spring.domain;

import com.brarano.base.persistence.definition.IDeviceType;

/**
 * Row of table "device_type", e.g. IDeviceType.WATER_HEATER or IDeviceType.ELECTRIC_CAR.
 */
public class DeviceType extends BasePersistent<Long> implements IDeviceType
{
	/**
	 * The id lives here because BasePersistent holds only the deleted flag.
	 */
	private Long id;
	private String name;
	private Integer priority;
	private Boolean hidden;
	private Boolean trainable;
	private Boolean topPriority;

	@Override
	public Long getId() { return this.id; }
	@Override
	public void setId(Long id) { this.id = id; }

	@Override
	public String getName() { return this.name; }
	@Override
	public void setName(String name) { this.name = name; }

	@Override
	public Integer getPriority() { return this.priority; }
	@Override
	public void setPriority(Integer priority) { this.priority = priority; }

	@Override
	public Boolean isHidden() { return this.hidden; }
	@Override
	public void setHidden(Boolean hidden) { this.hidden = hidden; }

	@Override
	public Boolean isTrainable() { return this.trainable; }
	@Override
	public void setTrainable(Boolean trainable) { this.trainable = trainable; }

	@Override
	public Boolean isTopPriority() { return this.topPriority; }
	@Override
	public void setTopPriority(Boolean topPriority) { this.topPriority = topPriority; }
}
