/*
 * Decides demand for one device type from available power alone; it ignores events, temperature
 * and the coordinator.
 */
package com.brarano.base.spring.pv;

import com.brarano.base.event.Event;
import com.brarano.base.spring.WaLogger;

/**
 * Describes the behaviour of the device model: ECar.
 * Just demand or not, depending on the available power.
 *
 */
public class DeviceTwinStrategyECar implements DeviceTwinStrategy {
	private static final WaLogger logger = new WaLogger(DeviceTwinStrategyECar.class);
	   
	/**
	 * The coordinator argument is not stored.
	 */
	public DeviceTwinStrategyECar(final ThreePhaseCoordinator coord) {
	}
	
	@Override
	  public boolean getDefaultState(final DeviceTwin twin) {
		// A null mode defaults to off.
		Boolean mode = twin.getModeBoolean();
		return mode == null ? false : mode;
	  }
	  
	/**
	 * WANTED once available watts times the priority multiplier reach 1380, regardless of the
	 * device's own wattage. For example, 1000 W with priority A gives 1500 and WANTED, while 1000
	 * W with no priority stays at 1000 and OFF.
	 */
	@Override
    public DeviceTwin.Demand computeState(final DeviceTwin twin, final long ts, final float availableWatt) {
  	  // @formatter:off
      final DeviceTwin.Demand result = availableWatt * twin.getPriorityMultiplier() >= 1380 ? DeviceTwin.Demand.WANTED : DeviceTwin.Demand.OFF;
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
