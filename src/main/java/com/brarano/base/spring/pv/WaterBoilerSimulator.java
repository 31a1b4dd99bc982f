/*
 * Simulates a relay-driven water heater. Each simulate call heats or cools the water over the time
 * since the previous call. A thermostat with hysteresis then decides whether it heats, and a slope
 * event is returned only when that decision changes. Reported power use follows from relay power
 * and thermostat state. The temperature field is static, so all instances share one water
 * temperature.
 */
package com.brarano.base.spring.pv;

import com.brarano.base.event.SlopeEvent;
import com.brarano.base.spring.TimeStamp;
import com.brarano.base.spring.WaLogger;

public class WaterBoilerSimulator implements IDeviceTwinSimulator {
   final static WaLogger logger = new WaLogger(WaterBoilerSimulator.class);
   private long meter;
   private long phase;
   private long device;
   private float deviceWatt;
   
   /**
    * Default calibration points for the linear watt curve in tempToWatt; setCalibration replaces
    * all four.
    */
   private float lowTemp = 35; // without up-slope (will be compensated: 35°C /0.93 = 37.6 °C)
   private float lowTempWatt = 1965;// without up-slope
   
   private float maxTemp = 85; // with up-slope
   private float maxTempWatt = 1865;
   
   private float boilerVolume = 200; // Liter
   
   public static final float SIM_START_TEMP = 60;
   
   public WaterBoilerSimulator(long meter, long phase, long device, float deviceWatt) {
      super();
      this.meter = meter;
      this.phase = phase;
      this.device = device;
      this.deviceWatt = deviceWatt;
   }

   
   @Override
   public int getRelayNr() {
      // Phases count from one and relays from zero, so phase 1 maps to relay 0.
      return (int) phase - 1;
   }


   /**
    * 
    * @param ms heating duration in milliseconds
    * @return temperature increase in 0C
    */
   private float heatUp(long ms) {
      float seconds = ms / 1000F;
      // Water takes about 4.2 J per gram per degree, and a litre is about 1000 g. Example: 2000 W
      // for 3600 s into 200 L gives 7200000 / 840000, about 8.6 °C.
      float result = deviceWatt * seconds / (4.2f * boilerVolume * 1000f); // volume in cm3
      return result;
   }
   
   
   /**
    * Fixed loss rates: above 20 L, 8 °C per day, so one hour loses about 0.33 °C; otherwise 5 °C
    * per two hours.
    */
   private float coolDown(long ms) {
      float seconds = ms / 1000F;
      if (boilerVolume > 20 ) {
         // boiler with insulation
         return 8F * seconds / (24*3600F);
      } else {
         // coffee machine
         return 5F * seconds / (2*3600F);
      }
   }
   
   @Override
   public void setCalibration(float lowTemp, float lowTempWatt, float maxTemp, float maxTempWatt) {
      this.lowTemp = lowTemp;
      this.lowTempWatt = lowTempWatt;
      
      this.maxTemp = maxTemp;
      this.maxTempWatt = maxTempWatt;
   }
   

   private static float temp = SIM_START_TEMP; // water temperature in 0C
   private boolean hasPower=false;
   
   /* (non-Javadoc)
    * @see com.brarano.base.spring.pv.IDeviceTwinSimulator#simulate(long, boolean)
    */
   @Override
   public SlopeEvent simulate(long ts, boolean getPower) {
      // Stored first because thermostat reads it. The temperature is advanced using the previous
      // heating state, and only then is the new state decided.
      this.hasPower = getPower;
      float deltaTemp = tempChange(ts);
      temp += deltaTemp;
      
      
      boolean newHeatingState = thermostat(ts);
      if (newHeatingState != heating) {
         heating = newHeatingState;
         float watt = tempToWatt(temp, newHeatingState);
         // Watts are positive when heating starts and negative when it stops, as tempToWatt
         // returns them.
         SlopeEvent result = new SlopeEvent(ts, meter, phase, watt, 0, 0, newHeatingState?SlopeEvent.UP:SlopeEvent.DOWN, watt);
         result.setDevice(device);
         logger.info("ts={} R{} hasPower={} heating={} watt={} temp={}", TimeStamp.toStringTime(ts), getRelayNr(), hasPower?"ON":"OFF", newHeatingState?"ON":"OFF", (long)watt, temp);
         return result;
      } else {
         return null;
      }
   }
   
   
   /* (non-Javadoc)
    * @see com.brarano.base.spring.pv.IDeviceTwinSimulator#getTemp()
    */
   @Override
   public float getTemp() {
      return temp;
   }
   
   
   public float getWattForTemp(boolean compensateUpSlope) {
      return tempToWatt(temp, compensateUpSlope);
   }
   
   /**
    * Linear interpolation between the two calibration points. With the defaults at 60 °C and no
    * compensation, 1965 + 25/50 × (-100) gives 1915, returned as -1915. With compensation the
    * temperature becomes about 64.5 °C and the result is about 1906.
    */
   private float tempToWatt(float temp, boolean compensateUpSlope) {
      if (compensateUpSlope) {
         // average up-/down-slope; negative up-slope mean energy consumption while device operates
         // downslope 1-0.93 = 7% advantage against upslope
         temp = (float) (temp/0.93);
      }
      float result = (lowTempWatt + (temp-lowTemp) / (maxTemp-lowTemp) * (maxTempWatt-lowTempWatt));
      if (!compensateUpSlope) {
         result *= -1;
      }
      return result;
   }

   private Long lastTs = null;
  
   private static final float targetTemp = 85;
   private static final float hysteresis = 7;
   private float tempChange(long ts) {
      // The first call only records the time, so the temperature starts changing from the second
      // call.
      if (lastTs == null) {
         lastTs = ts;
         // first call, no temperature change yet
         return 0;
      }
      long deltaTs = ts-lastTs;
      
      float deltaTemp = 0;
      
      if (heating) {
         deltaTemp += heatUp(deltaTs);
      } else {
         deltaTemp -= coolDown(deltaTs);
      }
      
      lastTs = ts;
      return deltaTemp;
      
   }
   
   private boolean heating = false;
   
   private boolean thermostat(long ts) {
      if (!hasPower) {
         return false;
      }
      // Heats below 78 °C and stops at 85 °C; in between it keeps its previous state, so at 80 °C
      // it stays on while heating and off while cooling. Without power it never heats.
      if (temp < targetTemp - hysteresis) {
         return true;
      } else if (temp >= targetTemp) {
          return false;
      } else {
         // keep current heating state
          return heating;
      }
   }

   /* (non-Javadoc)
    * @see com.brarano.base.spring.pv.IDeviceTwinSimulator#getPowerUsage()
    */
   @Override
   public float getPowerUsage() {
      // Draws the full device watts only while it is both powered and heating.
      if (getState()) {
         return deviceWatt;
      } else {
         return 0;
      }
   }

   /* (non-Javadoc)
    * @see com.brarano.base.spring.pv.IDeviceTwinSimulator#getState()
    */
   @Override
   public boolean getState() {
      return hasPower && heating;
   }
}
