/*
 * Decides whether a water boiler's device twin should be ON, OFF or WANTED, using a temperature
 * estimated from power changes rather than measured. Slope events turn watt jumps into a per-phase
 * temperature through the twin's calibration points. updateThreePhaseValues then averages these
 * values across the coordinator's twins and writes the shared result back into each. computeState
 * reads that temperature, the surplus power and the start, end and wait timestamps kept on the
 * twin, so state carries over between calls, and timestamps are in milliseconds.
 */
package com.brarano.base.spring.pv;

import com.brarano.base.event.Event;
import com.brarano.base.event.SlopeEvent;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.pv.DeviceTwin.Demand;

public class DeviceTwinStrategyWaterBoiler implements DeviceTwinStrategy {
	private final static WaLogger logger = new WaLogger(DeviceTwinStrategyWaterBoiler.class);
	/**
	 * Scale factor used only for temperatures derived from up slopes, lowering each by one percent
	 * before clamping.
	 */
	public static final float UP_SLOPE_COMPENSATION = .99f;
	/**
	 * Coordinator holding the twins of all phases; updateThreePhaseValues hands the current twin
	 * to it and reads the full set back.
	 */
	private ThreePhaseCoordinator coord;

	public DeviceTwinStrategyWaterBoiler(ThreePhaseCoordinator coord) {
		this.coord = coord;
	}
	

	@Override
	public boolean getDefaultState(DeviceTwin twin) {
		// A null state counts as on; only an explicit OFF yields false.
		return twin.getTwinState() == DeviceTwin.Demand.OFF?false:true;
	}


	@Override
	public DeviceTwin.Demand computeState(DeviceTwin twin, long ts, float availableWatt) {
		if(twin.getTwinState() == null) {
			// First time values not set
			logger.info("{} ON twinState = ?", twin.getName());
			twin.setTwinState(Demand.ON);
			twin.setStartTs(ts);
		} else if(availableWatt*twin.getPriorityMultiplier() >= twin.getPerPhaseDeviceWatt()) {
			logger.info("{} ON avail {} * mult {} = {} >= demand {} watt", twin.getName(), (int)availableWatt, twin.getPriorityMultiplier(), (int)availableWatt*twin.getPriorityMultiplier(), twin.getPerPhaseDeviceWatt());
			twin.setTwinState(Demand.WANTED);
			twin.setStartTs(ts);
		} else if(twin.getTwinTemp() == null) {
			// Without a temperature the twin toggles on its own: after more than 9 s in ON it goes
			// OFF, and after more than 59 s otherwise it goes ON, with waitTs marking each toggle.
			if(twin.getWaitTs() == null || (ts - twin.getWaitTs()) > (twin.getTwinState() == Demand.ON ? 1000*9 : 1000*59)) {
				if(twin.getTwinState() == Demand.ON) {
					logger.info("{} OFF twinTemp == null && twinState == true", twin.getName());
					twin.setTwinState(Demand.OFF);
					twin.setWaitTs(ts);
				} else {
					logger.info("{} ON twinTemp == null && twinState == false", twin.getName());
					twin.setTwinState(Demand.ON);
					twin.setWaitTs(ts);
				}
			}
		} else if(twin.getTwinTemp() < twin.getLowTemp()) {
			// Both temperatures are truncated to whole degrees first, so lowTemp 40 and twinTemp
			// 37.5 give a difference of 3 and 40000 ms.
			long duration = (1000*10)+(1000*10)*(twin.getLowTemp().longValue() - twin.getTwinTemp().longValue()); // Turn boiler on for 10 sec + 10sec per temp diff below low temp
			if(twin.getTwinState() != DeviceTwin.Demand.OFF) {
				if(twin.getStartTs() != null && ts - twin.getStartTs() >= duration) {
					logger.info("{} OFF twinTemp {} < lowTemp {} celsius AND ON duration {} >= {} sec watt={}", twin.getName(), twin.getTwinTemp(), twin.getLowTemp(), twin.getStartTs() == null ? null : (ts - twin.getStartTs())/1000, duration/1000, twin.getTwinWatt());
					twin.setTwinState(DeviceTwin.Demand.OFF);
				} else {
					logger.info("{} ON twinTemp {} < lowTemp {} celsius AND ON duration {} < {} sec watt={}", twin.getName(), twin.getTwinTemp(), twin.getLowTemp(), twin.getStartTs() == null ? null : (ts - twin.getStartTs())/1000, duration/1000, twin.getTwinWatt());
					twin.setTwinState(DeviceTwin.Demand.ON);
					twin.setStartTs(ts);
				}
			} else { // Is OFF
				// A cold twin that is OFF stays off for up to 19 s after endTs, which is set by
				// the last down slope.
				if(twin.getEndTs() != null && ts - twin.getEndTs() <= 1000*19) {
					logger.info("{} ON twinTemp {} < lowTemp {} celsius AND OFF duration {} <= 20 sec watt={}", twin.getName(), twin.getTwinTemp(), twin.getLowTemp(),  twin.getEndTs() == null ? null : (ts - twin.getEndTs())/1000, twin.getTwinWatt());
					twin.setTwinState(DeviceTwin.Demand.OFF);
				} else { // Temperature too low. Start boiler.
					logger.info("{} ON twinTemp {} < lowTemp {} celsius AND OFF duration {} > 20 sec watt={}", twin.getName(), twin.getTwinTemp(), twin.getLowTemp(),  twin.getEndTs() == null ? null : (ts - twin.getEndTs())/1000, twin.getTwinWatt());
					twin.setTwinState(DeviceTwin.Demand.ON);
					twin.setStartTs(ts);
				}
			}
		} else { // Temperature is ok
			// At or above lowTemp, the twin is switched on again once more than 299 s have passed
			// since startTs; otherwise it is OFF.
			if(twin.getStartTs() != null && ts - twin.getStartTs() > 1000*60*5-1000) {
				logger.info("{} ON was OFF since {} sec > 5 min twinTemp {} watt={}", twin.getName(), (ts - twin.getStartTs())/1000, twin.getTwinTemp() == null ? 0 : twin.getTwinTemp(), twin.getTwinWatt());
				twin.setTwinState(DeviceTwin.Demand.ON);
				twin.setStartTs(ts);
			} else {
				logger.info("{} OFF twinTemp={} watt={} offSince={} sec", twin.getName(), twin.getTwinTemp(), twin.getTwinWatt(), twin.getStartTs() == null ? "?" : (ts - twin.getStartTs())/1000);
				twin.setTwinState(DeviceTwin.Demand.OFF);
			}
		}
		return twin.getTwinState();
	}

	private float convertToTemp(DeviceTwin twin, float watt, boolean compensateUpSlope) {
        // Linear interpolation between the two calibration points: with lowTemp 40 at 2000 W and
        // highTemp 80 at 1800 W, 1900 W gives 40 + 0.5 * 40 = 60.
        float temp = twin.getLowTemp() +  ((watt - twin.getLowTempWatt())/(twin.getHighTempWatt() - twin.getLowTempWatt())) * (twin.getHighTemp() - twin.getLowTemp());
        if(compensateUpSlope) temp *= UP_SLOPE_COMPENSATION; // Calibration
        // The result is clamped to the range 5 to 85 degrees.
        if(temp < 5f)
            temp = 5f;
		else if(temp > 85f)
			temp = 85f;
        logger.info("  {} convert {} watt to {} temp", twin.getName(), (long)watt, temp);
		// Records the watt value on the twin as a side effect.
		twin.setTwinWatt(watt);
        return temp;
	}

	@Override
	public void eventArrived(DeviceTwin twin, Event event) {
		logger.info("{} eventArrived: {}", twin.getName(), event.toString());
		switch(event.getCid()) {
			// Only SLOP events change anything; any other event is only logged.
			case "SLOP":
				SlopeEvent slope = (SlopeEvent)event;
				if(slope.getDirection() == SlopeEvent.UP) {
					twin.setPerPhaseTwinTemp(convertToTemp(twin, slope.getWatt(), true));
					twin.setStartTs(slope.getTs());
				} else if(slope.getDirection() == SlopeEvent.DOWN) {
					// Down slopes pass the negated watt value and set endTs instead of startTs,
					// which the OFF rules in computeState read.
					twin.setPerPhaseTwinTemp(convertToTemp(twin, -slope.getWatt(), false));
					twin.setEndTs(slope.getTs());
				}
				// Runs for every SLOP event, even when the direction is neither UP nor DOWN.
				updateThreePhaseValues(twin);
				break;
			default:
				break; 
		}
	}

	@Override
	public boolean computedTemperature() {
		return true;
	}


	@Override
	public void updateThreePhaseValues(DeviceTwin twin) {
		int count = 0;
		Float average = null;
		// This twin is handed to the coordinator under its phase before averaging.
		coord.setTwin(twin.getPhase(), twin);
		for(DeviceTwin t : coord.getDeviceTwins() ) {
			Float temp = t.getPerPhaseTwinTemp();
			// Twins without a per-phase temperature are skipped, so 60, 62 and null give a sum of
			// 122 and a count of 2.
			if(temp != null) {
				if(average == null)
					average = temp;
				else
					average += temp;
				count++;
			}
		}
		// Dividing only when more than one value was summed gives 61 in that example; with no
		// values the average stays null.
		if(count > 1) {
			average /= count;
		}
		for(DeviceTwin t : coord.getDeviceTwins() ) {
			// Every twin, including those with no value of their own, receives the same average,
			// which may be null.
			t.setTwinTemp(average);
		}
		logger.info("updateThreePhaseValues {} set {} celcius in {} devices", twin.getName(), average, count);
	}

}
