/*
 * Switch families that each RelayType belongs to, such as Shelly or Evcc.
 */
package com.brarano.base.persistence;

public enum SwitchType {
    Tasmota,
    GPIO,
    Loxone,
    Iono,
    Shelly,
    Evcc
}
