package com.brarano.base.spring.pv;

import com.brarano.base.event.Event;

/**
 * Functional make-up for DeviceTwin.
 * Rely completely on DeviceTwin and ThreePhaseCoordinator
 *
 */
public interface DeviceTwinStrategy {
	public boolean getDefaultState(DeviceTwin twin);
	public DeviceTwin.Demand computeState(final DeviceTwin twin, final long ts, final float availableWatt);
	public void eventArrived(final DeviceTwin twin, final Event event);
	public boolean computedTemperature();
	/**
	 * Called from DeviceTwin.init after perPhaseDeviceWatt is set and before the first save.
	 */
	public void updateThreePhaseValues(final DeviceTwin deviceTwin);
}
