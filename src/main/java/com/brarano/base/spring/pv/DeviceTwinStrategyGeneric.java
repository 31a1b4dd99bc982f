/*
 * Fallback strategy for devices without a specific model: demand follows whether the available
 * power covers the device's per-phase wattage.
 */
package com.brarano.base.spring.pv;

import com.brarano.base.event.Event;
import com.brarano.base.spring.WaLogger;

/**
 * Describes the behaviour of the unknown device.
 * On or off, depending on the available power.
 * 
 */
public class DeviceTwinStrategyGeneric implements DeviceTwinStrategy {
	private static final WaLogger logger =  new WaLogger(DeviceTwinStrategyGeneric.class);
	
	public DeviceTwinStrategyGeneric(final ThreePhaseCoordinator coord) {
	}
	
	@Override
	public boolean getDefaultState(final DeviceTwin twin) {
		Boolean mode = twin.getModeBoolean();
		return mode == null ? false : mode;
	}
	
    /**
     * WANTED when the per-phase wattage is at most available watts times the priority multiplier.
     * A 2000 W device with 1500 W available is WANTED at priority A (2250) but OFF at B (1650); a
     * device with no wattage counts as 0 W.
     */
    @Override
	public DeviceTwin.Demand computeState(final DeviceTwin twin, final long ts, final float availableWatt) {
  	  // @formatter:off
        final DeviceTwin.Demand result =  twin.getPerPhaseDeviceWatt() <= availableWatt * twin.getPriorityMultiplier() ? DeviceTwin.Demand.WANTED : DeviceTwin.Demand.OFF;
        logger.info("{} demand={} avail={}*{} result={}", 
        	        twin.getName(), twin.getPerPhaseDeviceWatt(), (int)availableWatt, twin.getPriorityMultiplier(), result);
        return result;
  	  // @formatter:on
	}
     
    @Override
	public void eventArrived(final DeviceTwin twin, final Event event) {
		// do nothing
	}

	@Override
	public boolean computedTemperature() {
		return false;
	}

	@Override
	public void updateThreePhaseValues(DeviceTwin deviceTwin) {
		// do nothing
	}
}
