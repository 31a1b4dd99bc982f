/*
 * Keeps the most recent power event for each meter and sums total and per-phase watts across all
 * meters.
 */
package com.brarano.pi.pv;

import com.brarano.base.persistence.definition.IPowerEvent;

import java.util.HashMap;

public class ProductionCache {

    private HashMap <Long, IPowerEvent> map = new HashMap<>();

    public void putEvent (IPowerEvent event) {
        // A newer event for the same meter replaces the older one, so each meter is counted once
        // in the sums.
        map.put(event.getMeter(), event);
    }

    /**
     * Returns 0 when no events are cached. The phase getters follow the same rule.
     */
    public float getWatt() {
        float result = 0;
        for (IPowerEvent pe : map.values())
            result += pe.getWatt();
        return result;
    }

    public float getWattP1() {
        float result = 0;
        for (IPowerEvent pe : map.values())
            result += pe.getWattP1();
        return result;
    }

    public float getWattP2() {
        float result = 0;
        for (IPowerEvent pe : map.values())
            result += pe.getWattP2();
        return result;
    }

    public float getWattP3() {
        float result = 0;
        for (IPowerEvent pe : map.values())
            result += pe.getWattP3();
        return result;
    }
}
