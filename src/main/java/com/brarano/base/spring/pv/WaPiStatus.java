/*
 * Enumerates five status values: no configuration, starting, up, error and offline.
 */
package com.brarano.base.spring.pv;

public enum WaPiStatus {
NO_CONFIG,
STARTING,
UP,
ERROR,
OFFLINE;
}
