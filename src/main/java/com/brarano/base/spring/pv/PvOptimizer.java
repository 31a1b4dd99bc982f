/*
 * Decides which switchable devices to turn on or off so household power use follows solar
 * production. Power events reach eventArrived, which keeps the latest production, usage and event
 * time in fields. Slope events are passed to the matching devices' twins and republished over
 * MQTT. optimize reads those fields. It first applies fixed modes and switch-off periods to
 * non-manual devices. Then, if there is production, it picks the single device or pair whose
 * switching best matches the surplus or deficit, and changes at most one device per call.
 */
package com.brarano.base.spring.pv;

import com.brarano.base.event.Event;
import com.brarano.base.event.EventListener;
import com.brarano.base.event.PowerSingleEvent;
import com.brarano.base.event.PowerThreePhaseEvent;
import com.brarano.base.event.SlopeEvent;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.persistence.MeterPurpose;
import com.brarano.base.persistence.definition.IMeter;
import com.brarano.base.spring.IWaMqttClient;
import com.brarano.base.spring.TimeStamp;
import com.brarano.base.spring.WaConfig;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.base.spring.pv.DeviceTwin.Demand;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PvOptimizer implements EventListener {

   private final static WaLogger logger = new WaLogger(PvOptimizer.class);

   /**
    * Keyed by device id; adding a device whose id is already present replaces the earlier one.
    */
   private Map<String, ISwitchableDevice> devicePool = new HashMap<String,ISwitchableDevice>();
   
   private IWaMqttClient mqttHost;
   
   private IMeter iMeter;
   
public PvOptimizer(WaConfig config, IWaMqttClient mqttHost, IMeter iMeter) {
    super();
    this.mqttHost = mqttHost;
    this.iMeter = iMeter;
    logger.info("init");
}


public void addSwitch(ISwitchableDevice device) {
   devicePool.put(device.getId(), device);
   logger.info("Switch added: {}", device);
}

/**
 * Returns the live values view of the map, so it reflects devices added later.
 */
public Collection<ISwitchableDevice> getSwitches() {
   return devicePool.values();
}

/**
 * pvProduction is what optimize balances against. pvProductionMeasured is set only from production
 * or storage meters; once it is positive, grid readings are treated as net of that production.
 */
private float pvProduction = 0; // Watt
private float pvProductionMeasured = 0; // Watt
/**
 * Latest watt reading per meter id, so each meter contributes only its most recent value to the
 * total.
 */
private HashMap<Long,Float> solarValues = new HashMap<Long, Float>();
private float powerUsage = 0; // Watt
/**
 * Timestamp of the last power event that was used; optimize skips its per-device pass while this
 * is still zero.
 */
private long currentTime = 0;

/**
 * Records the reading for its meter, then totals the latest readings of all meters. Example: meter
 * 1 at 1200 W and meter 2 at 800 W give 2000 W; a later 1000 W from meter 1 replaces its entry and
 * gives 1800 W.
 */
private float computePvProduction(Long index, Float watt) {
   solarValues.put(index, watt);
   float result = 0;
   for (Float value : solarValues.values()) {
      result += value;
   }
   return result;
}

@Override
public void eventArrived(Event event) {
   logger.debug("eventArrived: {}", event.toString());
  

   switch(event.getCid()) {
   case "PW3P":
      PowerThreePhaseEvent pw3p = ((PowerThreePhaseEvent) event);
      // Total of the three phases; on a grid meter a negative total means power is being exported.
      float watt = pw3p.getP1()+pw3p.getP2()+pw3p.getP3();
      if (iMeter!=null && iMeter.getPurpose().equals(MeterPurpose.Grid)) {
         
         // With measured production the grid figure is net, so usage is grid plus production: grid
         // -300 W with 1500 W produced gives 1200 W usage.
         if (pvProductionMeasured > 0) {
            powerUsage = watt + pvProductionMeasured;
         } else if (watt < 0) {
            // special handling for grid meter with negative sign
            pvProduction = -watt;
            powerUsage = 0;
         } else {
            // No export and no production meter: all grid draw is usage and nothing is assumed to
            // be produced.
            pvProduction = 0;
            powerUsage = watt;
         }
         
      } else {
         // A meter that is not a grid meter, or no meter at all, is read as pure consumption.
         powerUsage = watt;     
      }
      currentTime = pw3p.getTs();
      break;
   case "PWRS":
      PowerSingleEvent pwrs = ((PowerSingleEvent) event); 
      // Only production and storage readings update production; other single-meter events change
      // nothing here, not even the timestamp.
      if (pwrs.getCategory().equals(MeterCategory.Production) || pwrs.getCategory().equals(MeterCategory.Storage)) {
         // pvProduction
          pvProductionMeasured = computePvProduction(pwrs.getMeter(), pwrs.getWatt());
          pvProduction = pvProductionMeasured;
          currentTime = pwrs.getTs();
      }
      break;
   case "SLOP":
      SlopeEvent slope = (SlopeEvent)event;
      boolean slopeAssigned = false;
      // A negative device id leaves the slope unassigned. Every switch whose twin has that device
      // id and whose phase is unset or equal receives it, so one slope can reach several switches,
      // and each match publishes its own status event.
      if (slope.getDevice()>=0) {
         for (ISwitchableDevice switc : devicePool.values()) {
            if (switc.getDeviceTwin().getDeviceId() == slope.getDevice()
            &&  (switc.getPhase() == null || switc.getPhase() == slope.getPhase())) {
               logger.info("slopeAssigned: {}", slope.toString());
               switc.getDeviceTwin().eventArrived(slope);
               slopeAssigned = true;
               sendPowerSingleEvent(slope.getMeter(), switc);
            }
         }
      }
      if (!slopeAssigned) {
         logger.info("slopeNOTAssigned: {}", slope.toString());
      }
      break;
   }
   
}

private void sendPowerSingleEvent(long meter, ISwitchableDevice switc) {
   // Nothing is sent without an MQTT client. The event is stamped with wall-clock time rather than
   // the slope's time, and carries the twin temperature and switch state as a Usage reading.
   if (mqttHost!=null) {
      long ts = System.currentTimeMillis();
      Float temp = switc.getDeviceTwin().getTwinTemp();
      PowerSingleEvent pwrs = new PowerSingleEvent(
                   ts, 
                   meter, 
                   switc.getSwitch().getSwitch(), 
                   switc.getRelayNr(), 
                   null, 
                   null, null, temp, switc.getStateString(), null, MeterCategory.Usage);
      mqttHost.send(WaMqttClient.Topic.POWER, pwrs);
      logger.info("event sent {}", pwrs.toString());
   }
}


public void optimize() {
   logger.info("optimize: time={}", TimeStamp.toStringTimeNoMills(currentTime));

   // Per-device pass for fixed modes and switch-off periods, run before any surplus balancing.
   if (this.currentTime > 0) {
      for (ISwitchableDevice switc : devicePool.values()) {
         if (switc.isModeManual()) {
            continue; // do not set state for manual mode
         }
         // A non-null mode is a fixed on/off setting; inside a switch-off period it is overridden
         // to off.
         Boolean switchMode = switc.getModeBoolean();
         Boolean switchOff = withinSwitchOffPeriod(switc, this.currentTime);
         if (switchMode != null) {
            String msg = "mode";
            if (switchOff!=null && switchOff) {
               switchMode = false;
               msg = "period";
            }
            // setState runs only when the state is unknown or differs, which also limits logging
            // to real changes.
            if (!(switc.getState() != null && switchMode == switc.getState())) {
                
               switc.setState(switchMode);
               logger.info("{} R{} {}: {}", switc.getDeviceTwin().getName(), switc.getRelayNr(), msg, switchMode?"ON":"OFF");
            }
         } else {
            // Automatic devices without a switch-off period are left untouched here and handled
            // only by the balancing below.
            Time timeOfDay = TimeStamp.getSqlTime(this.currentTime);
           
            if (switchOff!=null) {
               // we are within switch off period
               if (switchOff) {
                  // switchOff is true here, so the device is turned off when its state is unknown
                  // or on.
                  if (!(switc.getState() != null && switchOff != switc.getState())) {
                     switc.setState(false);
                     logger.info("{} is within SwitcOffPerid: {} from:{} to:{}", TimeStamp.toStringTimeNoMills(timeOfDay.getTime()), switc.getDeviceTwin().getName(), switc.getSwitchOffFrom(), switc.getSwitchOffTo());
                  }
               } else {
                  // outside switch off period, just switch priority A
                  if (switc.getPriority().equals("A")) {
                     // Outside the period, only priority A devices follow their twin's demand,
                     // judged against total production rather than the surplus.
                     Demand state = switc.getDeviceTwin().computeState(this.currentTime, this.pvProduction);
                     // Parsed as (state == ON) == current state, so the switch is set when its
                     // state is unknown or disagrees with the demand.
                     if (!(switc.getState() != null && state == Demand.ON == switc.getState())) {
                        switc.setState(state != Demand.OFF);
                        logger.info("{} is outside SwitcOffPerid: {} from:{} to:{} turned {}", TimeStamp.toStringTimeNoMills(timeOfDay.getTime()), switc.getDeviceTwin().getName(), switc.getSwitchOffFrom(), switc.getSwitchOffTo(), state.toString());
                     }
                  }
               }
            }
         }
      }
   }
   
   if (pvProduction<=0) return;

   // Positive means a surplus to absorb by switching on; negative means a deficit to cover by
   // switching off.
   float overProduction = pvProduction - powerUsage;
   
   // accept 20%
   if (powerUsage>pvProduction && powerUsage * 0.8 < pvProduction) {
      logger.info("optimize: accept 20% overUsage prod:{} usage:{}", pvProduction, powerUsage);
      return;
   }   

   
   // findSwitchSet always returns a set; an empty one means no candidate fit.
   SwitchSet set = findSwitchSet(overProduction, this.currentTime);
   if (set != null && set.a != null) {
      Switch switc = set.a; 
      // Only one device changes per call. When the partner is a switch-off, it is applied instead
      // of a, so removing load comes first within a pair.
      if ((set.b != null) && !set.b.newState) {
         switc = set.b;
      }
      switc.switc.setState(switc.newState);
      logger.info("  switch:{} state:{}", switc.switc.getDeviceTwin().getPerPhaseDeviceWatt(), switc.newState);
   }

   
   String msg = "";
   // Logs every device's state after the change, manual ones included.
   for (ISwitchableDevice switc : devicePool.values()) {
      msg = msg + switc.getDeviceTwin().getName() + "=" + switc.getStateString() + " ";
   }
   logger.info("optimize: prod:{} usage:{} {}",pvProduction, powerUsage, msg);
}


/**
 * Returns null when either bound is missing; otherwise returns whether the time of day lies
 * strictly between the bounds. When from is not before to, the period wraps past midnight: with
 * 22:00:00 to 06:00:00, 23:30 and 05:00 are inside and 12:00 is not. The bounds themselves count
 * as outside.
 */
private Boolean withinSwitchOffPeriod(ISwitchableDevice switc, long time) {
   if (switc.getSwitchOffFrom()!= null && switc.getSwitchOffTo() != null) {

      if (before(switc.getSwitchOffFrom(), switc.getSwitchOffTo())) {
         return (after(time, switc.getSwitchOffFrom())
               && before(time, switc.getSwitchOffTo()) );
      } else {
         return after(time, switc.getSwitchOffFrom())
               || before(time, switc.getSwitchOffTo());
      }
   }
   return null;
}

/**
 * Switch-off candidates are automatic devices that are currently on and either no longer demanded
 * by their twin at this capacity or not priority A. Each offers its per-phase watts to be freed.
 */
private List<Switch> computeSwitchOffList(float capacity) {
   List<Switch> result = new ArrayList<Switch>();
   
   for(ISwitchableDevice d: devicePool.values()) {
      if (d.getModeBoolean() == null
          && d.getState() != null
          && d.getState()) {
         Demand newState = d.getDeviceTwin().computeState(this.currentTime, capacity);
         if (newState == Demand.OFF || !d.getPriority().equals("A")) {
            result.add(new Switch(d, false, d.getDeviceTwin().getPerPhaseDeviceWatt()));
         }
      }
   }
   
   return result;
}

private float computeSwitchOffCapacity(List<Switch> list) {
   float result = 0;
   for (Switch d: list) {
      result += d.wattContribution;
   }
   return result;
}

/**
 * Times are ordered by comparing their string forms, so both sides must use the same fixed-width
 * time layout.
 */
private boolean before(long a, Time b) {
   String strA = TimeStamp.toStringTimeNoMills(a);
   String strB = b.toString();
   boolean result = strA.compareTo(strB) < 0;
   logger.debug("{} before {} = {}", strA, strB, result);
   return result;
}

private boolean before(Time a, Time b) {
   String strA = a.toString();
   String strB = b.toString();
   boolean result = strA.compareTo(strB) < 0;
   logger.debug("{} before {} = {}", strA, strB, result);
   return result;
}

private boolean after(long a, Time b) {
   String strA = TimeStamp.toStringTimeNoMills(a);
   String strB = b.toString();
   boolean result = strA.compareTo(strB) > 0;
   logger.debug("{} after {} = {}", strA, strB, result);
   return result;
}


// **************************** Internal switch bag start ********************

private class Switch {
   ISwitchableDevice switc;
   boolean newState;
   /**
    * Watts that a switch-on adds, negative for a switch-off, and zero when the device would not
    * change; error rejects zero.
    */
   float wattContribution;
   
   public Switch(ISwitchableDevice switc, boolean newState) {
      this.switc = switc;
      this.newState = newState;
   }

   public Switch(ISwitchableDevice switc, boolean newState, float wattContribution) {
      this.switc = switc;
      this.newState = newState;
      this.wattContribution = wattContribution;
   }
      
   @Override
   public String toString() {
      return "" + Math.round(wattContribution) + "W " + (newState?"on":"off");
   }

   
}

private class SwitchBag {
   
   /**
    * Starts as the given surplus; the constructor adds the watts the switch-off list would free.
    */
   float capacity;
   List<Switch> switchOffList = null;
   List<Switch> switchOnList = new ArrayList<Switch>();
   
   public SwitchBag(float capacity) {
      super();
      this.capacity = capacity;
      this.switchOffList = computeSwitchOffList(capacity);
      this.capacity += computeSwitchOffCapacity(switchOffList);
   }
   
   /**
    * Adds automatic devices of one priority, in map order, that the twin wants on and that are
    * either of unknown state or currently off with per-phase watts within capacity times the
    * priority multiplier. Devices of unknown state skip the capacity check. Each addition uses up
    * capacity, and the loop stops once capacity reaches zero or below.
    */
   private void addAllThatFit(long currentTime2, String priority) {
      for(ISwitchableDevice d: devicePool.values()) {

         // manual or time controlled devices are ignored
         if (d.getModeBoolean() != null || d.isModeManual() || !d.getPriority().equals(priority) || containedInSwitchOffList(d)) {
            continue;
         }
         Boolean oldState = d.getState();
         Demand newState = d.getDeviceTwin().computeState(currentTime, this.capacity);
         if (newState != Demand.OFF
             && (oldState == null || (((newState != Demand.OFF) != oldState) && (d.getDeviceTwin().getPerPhaseDeviceWatt() <= this.capacity * d.getPriorityMultiplier())))) {
            switchOnList.add(new Switch(d, true, d.getDeviceTwin().getPerPhaseDeviceWatt()));
            this.capacity -= d.getDeviceTwin().getPerPhaseDeviceWatt();
            if (this.capacity<=0) {
               break;
            }
         }
      }
   }
   
   private boolean containedInSwitchOffList(ISwitchableDevice d) {
      for (Switch sw: switchOffList) {
         if (sw.switc.equals(d)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Drops every entry found on both lists from both lists.
    */
   public void removeDuplicates() {
      List<Switch> remove = new ArrayList<Switch>();
      for (Switch d: switchOffList) {
         if (switchOnList.contains(d)) {
            remove.add(d);
         }
      }
      switchOffList.removeAll(remove);
      switchOnList.removeAll(remove);
   }
}

private class SwitchSet {
   /**
    * Best candidate so far and an optional partner; b is cleared whenever a single candidate wins.
    */
   Switch a = null;
   Switch b = null;
   
   /**
    * The first candidate is accepted only if its error is finite. Later ones replace it only when
    * strictly closer, so ties keep the earlier choice.
    */
   public void setIfBetter(Switch candidate, float target) {
      if (a == null) {
         if (error(candidate.wattContribution, target) != Float.MAX_VALUE) {
            a = candidate;
            b = null;
         }
      } else {
         if (error(candidate.wattContribution, target) < error(a.wattContribution, target)) {
            a = candidate;
            b = null;
         }
      }
   }
   
   public void setIfBetter(Switch candidate, Switch partner, float target) {
      if (a == null) {
         if (error(candidate.wattContribution + partner.wattContribution, target) != Float.MAX_VALUE) {
           a = candidate;
           b = partner; 
         }
      } else {
         // Compares the pair's summed watts with the current best, counting a missing partner as
         // zero.
         if (error(candidate.wattContribution + partner.wattContribution, target) < error(a.wattContribution + (b == null?0:b.wattContribution), target)) {
            a = candidate;
            b = partner;
         }
      }
   }
   
   public float getWatt() {
      return (a!=null?a.wattContribution:0) + (b!=null?b.wattContribution:0);
   }
}

/**
 * Distance from the target, or MAX_VALUE when the value is unusable. A surplus must stay strictly
 * below target: target 1500 W accepts 1000 W with error 500 but rejects 1500 W and 2000 W. A
 * deficit may be missed either way: target -800 W accepts -1000 W with error 200. Mixed signs or a
 * zero on either side are rejected.
 */
private float error(float value, float target) {
   if (target > 0 && value > 0) {
      if (value < target) {
         return target-value;
      }
   } else if (target < 0 && value < 0) {
      return Math.abs(target-value);
   }

   return Float.MAX_VALUE;
}

// **************************** Internal switch bag end ********************

private SwitchSet findSwitchSet(float overProduction, long currentTime) {

   List<Switch> switches = new ArrayList<Switch>();
   
   for (ISwitchableDevice d: devicePool.values()) {
      // manual or time controlled devices are ignored
      Boolean switchMode = d.getModeBoolean();
      if (switchMode != null || d.isModeManual() ) {
         continue;
      }
      // The desired state uses the surplus as the twin's capacity.
      Switch s = new Switch(d, d.getDeviceTwin().computeState(currentTime, overProduction) != Demand.OFF);

      // Only a known state that would change contributes. Switching on counts watts divided by the
      // priority multiplier, so 2000 W with multiplier 2 counts 1000 W; switching off counts
      // negative watts.
      if ((d.getState() != null && s.newState != d.getState())) {
         s.wattContribution = s.newState?d.getDeviceTwin().getPerPhaseDeviceWatt()/d.getPriorityMultiplier():-d.getDeviceTwin().getPerPhaseDeviceWatt();
         logger.info("  {} contribution:{} newState:{}", d.getDeviceTwin().getName(), s.wattContribution, s.newState);
      } else {
         s.wattContribution = 0;
      }
      switches.add(s);
   }
   
   SwitchSet best = new SwitchSet();
   // Tries every single candidate and every ordered pair; only the first member is checked for
   // fixed mode and switch-off period. Example: with a 1500 W surplus, a 2000 W switch-on alone is
   // rejected, but paired with a 1000 W switch-off it sums to 1000 W with error 500 and wins.
   for (Switch a: switches) {
      Boolean switchMode = a.switc.getModeBoolean();
      Boolean switchOff = withinSwitchOffPeriod(a.switc, currentTime);

      if (switchMode == null && (switchOff == null || !switchOff) ) {
         best.setIfBetter(a, overProduction);
         for (Switch b: switches) {
            if (!a.equals(b)) {
               best.setIfBetter(a,b, overProduction);
            }  
         }
      }
   }
   
   if (best.a != null) {
      logger.info("  a:{} b:{} target={} actual={}", best.a, best.b, overProduction, best.getWatt());
   }
   
   return best;
}

public int size() {
   return devicePool.size();
}
}
