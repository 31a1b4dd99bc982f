/*
 * States a meter can be in: not configured, starting, up, error or offline.
 */
package com.brarano.base.persistence;

public enum MeterStatus {
    NO_CONFIG,
    STARTING,
    UP,
    ERROR,
    OFFLINE;
}
