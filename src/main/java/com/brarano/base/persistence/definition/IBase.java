/*
 * Declares a Boolean deleted flag, which may be null, that the device, device type, home, meter,
 * switch and user interfaces inherit.
 */
package com.brarano.base.persistence.definition;

public interface IBase {
  Boolean getDeleted();

  void setDeleted(Boolean deleted);
}
