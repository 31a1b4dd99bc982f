/*
 * Persists DeviceTwin objects in a JSON file store under ./wa-db and builds twins for Device/Relay
 * pairs. The factory picks a strategy by device type and reloads any stored twin with the same id;
 * init then refreshes and saves it. One ThreePhaseCoordinator per device id is shared by all twins
 * of that device.
 */
package com.brarano.base.spring.pv;

import com.brarano.base.spring.domain.Device;
import com.brarano.base.spring.domain.Relay;

import io.jsondb.JsonDBTemplate;

import java.util.HashMap;

public class DeviceTwinCache {
	private final static String dbFilesLocation = "./wa-db";
	private final static String baseScanPackage = "com.brarano.base.spring.pv";
	private static final JsonDBTemplate jsonDBTemplate = new JsonDBTemplate(dbFilesLocation, baseScanPackage, null);
	/**
	 * Keyed by device id and held for the life of the JVM; clear removes stored twins but leaves
	 * these coordinators in place.
	 */
	private static final HashMap<Long, ThreePhaseCoordinator> map = new HashMap<>();
	
	static {
		// Check if the collections exists, if not, create one
	    if (! jsonDBTemplate.collectionExists(DeviceTwin.class)) {
	    	jsonDBTemplate.createCollection(DeviceTwin.class);
	    }
	}
	
	/**
	 * Creates ThreePhaseCoordinator if necessary
	 * Factory for device twins. Used when a new or existing Device/Relay combination is initialized.
	 */
	public static DeviceTwin deviceTwinFactory(final Device device, final Relay relay) {
		ThreePhaseCoordinator coord = map.computeIfAbsent(device.getDevice(), key -> new ThreePhaseCoordinator());
		// A missing device type maps to -1 and gets the generic strategy, as does any id other
		// than 5 or 30.
		final int deviceType = device.getDeviceType() == null ? -1 : device.getDeviceType().getId().intValue();
		
		DeviceTwinStrategy strategy = new DeviceTwinStrategyGeneric(coord);
		// @formatter:off
		switch(deviceType) {
		case 5: strategy = new DeviceTwinStrategyWaterBoiler(coord); break;
		case 30: strategy = new DeviceTwinStrategyECar(coord); break;
		default:
		}
		// @formatter:on

		DeviceTwin twin = DeviceTwinCache.findById(DeviceTwin.computeDeviceTwinId(device, relay));
		if (twin == null) {
			twin = new DeviceTwin();
		}
		twin.init(device, relay, strategy);

		return twin;
	}
	
	public static void save(final DeviceTwin twin) {
		jsonDBTemplate.upsert(twin);
	}
	
	public static DeviceTwin findById(final String deviceTwinId) {
		return jsonDBTemplate.findById(deviceTwinId, DeviceTwin.class);
	}
	
	public static void clear() {
		DeviceTwinCache.jsonDBTemplate.remove(DeviceTwinCache.jsonDBTemplate.findAll(DeviceTwin.class), DeviceTwin.class);
	}
	
}
