package com.brarano.base.persistence.definition;

import com.brarano.base.persistence.MeterCategory;

/**
 * Read-only view of a power event: meter, category, a production-or-storage check, three primitive
 * float watts and a nullable Float total.
 */
public interface IPowerEvent {
  long getMeter();

  MeterCategory getCategory();

  boolean isProductionOrStorage();

  float getWattP1();

  float getWattP2();

  float getWattP3();

  Float getWatt();

  long getTs();
}
