/*
 * Describes a device type with a name, an Integer priority and hidden, trainable and top-priority
 * flags, plus the inherited deleted flag.
 */
package com.brarano.base.persistence.definition;

public interface IDeviceType extends IBase {
  /**
   * Named long values 0, 5 and 30; getId returns a boxed Long, so comparing with == unboxes it.
   */
  long ALWAYS_ON = 0L;

  long WATER_HEATER = 5L;

  long ELECTRIC_CAR = 30L;

  Long getId();

  void setId(Long id);

  String getName();

  void setName(String name);

  Integer getPriority();

  void setPriority(Integer priority);

  Boolean isHidden();

  void setHidden(Boolean hidden);

  Boolean isTrainable();

  void setTrainable(Boolean trainable);

  Boolean isTopPriority();

  void setTopPriority(Boolean topPriority);
}
