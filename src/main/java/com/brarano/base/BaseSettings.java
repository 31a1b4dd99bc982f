/*
 * Shared constants: event history span in minutes and phase count.
 */
package com.brarano.base;

public class BaseSettings {

    public final static long EVENT_HISTORY_MINUTES = 120;
    public final static int PHASES = 3;
}
