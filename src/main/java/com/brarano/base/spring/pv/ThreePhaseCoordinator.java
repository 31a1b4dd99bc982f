/*
 * Holds one device twin per phase; setting a twin for a phase already present replaces the
 * previous one.
 */
package com.brarano.base.spring.pv;

import java.util.Collection;
import java.util.HashMap;

public class ThreePhaseCoordinator {
   private HashMap<Long, DeviceTwin> map = new HashMap<Long, DeviceTwin>();
   
   public ThreePhaseCoordinator() {
      super();
   }
   
   public void setTwin(Long phase, DeviceTwin twin) {
      map.put(phase, twin);
   }
   
   public Collection<DeviceTwin> getDeviceTwins() {
      return map.values();
   }
   

}
