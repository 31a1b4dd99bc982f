/*
 * Broad categories each MeterPurpose maps to; Any pairs with MeterPurpose.Any.
 */
package com.brarano.base.persistence;

public enum MeterCategory {
    Usage,
    Production,
    Storage,
    Grid,
    Any
}
