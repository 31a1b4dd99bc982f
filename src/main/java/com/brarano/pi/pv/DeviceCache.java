/*
 * Keeps an in-memory map of devices that are fetched as JSON from a backend REST endpoint and
 * refreshed whenever a device change notification arrives. getOne answers from the map; on a miss
 * it fetches from the backend, and if that fails it caches a bare placeholder built from the id.
 * Every device passes through updateCache, which copies new values onto an already cached instance
 * so references handed out earlier stay current. Each constructed instance becomes the static
 * singleton and a registered change listener.
 */
package com.brarano.pi.pv;

import com.google.gson.Gson;
import com.brarano.base.event.EntityChangedEvent;
import com.brarano.base.persistence.IRepository;
import com.brarano.base.persistence.definition.IDevice;
import com.brarano.base.service.EntityChangedService;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.domain.Device;
import com.brarano.base.spring.rest.WaWebBackRestAccess;
import com.brarano.pi.WaPiConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

public class DeviceCache extends WaWebBackRestAccess implements IRepository<IDevice>, EntityChangedService.EntityChangedListener {
    private static final WaLogger logger = new WaLogger(DeviceCache.class);

	/**
	 * Keyed by each device's getDevice() value, which is the key updateCache reads and writes.
	 */
	private volatile Map<Long, Device> cache = new ConcurrentHashMap<>();

    private static DeviceCache singleton = null;
    private WaPiConfig config;

	public DeviceCache(WaPiConfig config) {
		this.config = config;
		singleton = this;
		EntityChangedService.getInstance().registerChangeListener(EntityChangedEvent.Entity.DEVICE, this);
	}

	public static DeviceCache getInstance() {
		return singleton;
	}

    @Override
	public Device getOne(long id) {
		Device result = cache.get(id);
		if (result == null) {
		    result = getOneFromDb(id);
	        if (result == null) {
	            result = new Device(id);
	            result.setId(id);
	        }
	        result = updateCache(result);
		}
		return result;
	}

	/**
	 * Always asks the backend, even for devices already cached; fetch errors are logged and give
	 * null.
	 */
	public Device getOneFromDb(long deviceId) {
		Device device = null;
		try {
			device = getDeviceFromBackend(config.getEnvironment(), deviceId);
		} catch (IOException e) {
			logger.error("cant read device: {} error: {}", deviceId, e.getMessage());
		}
		if (device == null) {
			return null;
		}
		return updateCache(device);
	}

	private Device getDeviceFromBackend(String stage, long deviceId) throws HttpException, IOException {
		HttpMethod httpGet = new GetMethod(getWebBackHost(stage)+"/api/device/" + deviceId);
		httpGet.setRequestHeader("X-Auth-Token", getAuthToken());

		try {
			httpClient.executeMethod(httpGet);
			Gson gson;

			logger.info("getDeviceFromBackend: HTTP Code={}", httpGet.getStatusCode());
			// Only status 200 yields a device; any other status gives null. The connection is
			// released on every path, also when the request or the body fails.
			if (httpGet.getStatusCode() == 200) {
				String json = IOUtils.toString(httpGet.getResponseBodyAsStream(), StandardCharsets.UTF_8.name());
				gson = new Gson();
				Device result = gson.fromJson(json, Device.class);
				// Non-ASCII characters become underscores, so "Küche" is stored as "K_che"; a null
				// name is kept as is.
				if (result.getName() != null) {
					result.setName(result.getName().replaceAll("[^\\p{ASCII}]", "_"));
				}
				return result;
			}
		} finally {
			httpGet.releaseConnection();
		}
		return null;
	}

	private Device updateCache(Device device) {
		// An existing entry is updated in place and kept; otherwise the given device itself is
		// stored.
		Device result = cache.get(device.getDevice());
		if (result != null) {
			// Logs only the change from not deleted to deleted.
			if (device.getDeleted() && !result.getDeleted()) {
			    logger.info("M={} device got deleted: {}", device.getMeterPkey(), device.getName());
			}
			result.setCount(device.getCount());
			result.setDeleted(device.getDeleted());
			result.setDeviceType(device.getDeviceType());
			result.setName(device.getName());
			result.setName(result.getName().replaceAll("[^\\p{ASCII}]", "_"));
			result.setPhaseConfidence(device.getPhaseConfidence());
			result.setPhaseType(device.getPhaseType());
			result.setQuality(device.getQuality());
			result.setWatt(device.getWatt());
		} else {
			result = device;
			cache.put(device.getDevice(), result);
		}
		return result;
	}

    @Override
	public void entityHasChanged(EntityChangedEvent.Crud crud, long pkey) {
		IDevice changed = getOneFromDb(pkey);
		if (changed == null) {
		    logger.error("entityHasChanged: invalid pkey "+pkey);
		}
	}

}
