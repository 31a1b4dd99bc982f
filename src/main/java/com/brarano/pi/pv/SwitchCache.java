/*
 * Keeps an in-memory map of the switches of one meter, loaded over REST from the back end, and
 * turns each relay that names a device into a switchable device registered with the PV optimizer.
 * The constructor starts a worker thread and then runs the first load. If that load fails or gets
 * no list, retryLoading repeats it until one succeeds. MQTT events are only queued by the
 * subscriber callback. The worker thread takes them one by one, reloading a changed switch or
 * device from the back end or passing optimizer events on.
 */
package com.brarano.pi.pv;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarano.base.event.EntityChangedEvent;
import com.brarano.base.event.Event;
import com.brarano.base.persistence.IRepository;
import com.brarano.base.persistence.SwitchType;
import com.brarano.base.persistence.definition.IDevice;
import com.brarano.base.persistence.definition.ISwitch;
import com.brarano.base.service.EntityChangedService;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.base.spring.domain.Device;
import com.brarano.base.spring.domain.Relay;
import com.brarano.base.spring.domain.Switch;
import com.brarano.base.spring.pv.DeviceTwin;
import com.brarano.base.spring.pv.DeviceTwinCache;
import com.brarano.base.spring.pv.ISwitchableDevice;
import com.brarano.base.spring.pv.PvOptimizer;
import com.brarano.base.spring.rest.WaWebBackRestAccess;
import com.brarano.pi.WaPiConfig;
import com.brarano.pi.WaPiMeterCache;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

public class SwitchCache extends WaWebBackRestAccess implements IRepository<ISwitch>, WaMqttClient.Subscriber {
	private static final WaLogger logger = new WaLogger(SwitchCache.class);

	private WaPiConfig config;
	/**
	 * Keyed by switch id. initSwitch puts or replaces live switches and removes deleted ones.
	 */
	private HashMap<Long, Switch> cache = new HashMap<>();
	private DeviceCache deviceCache;
	private PvOptimizer optimizer;

	private Worker worker = null;

	/**
	 * Set only after the back end returned a list; retryLoading reloads while it is false.
	 */
	private boolean loaded = false;

	private static SwitchCache singleton = null;

	/**
	 * Each call builds a new instance, with its own worker thread, and replaces the singleton;
	 * getInstance returns null before the first call.
	 */
	public static void init(WaPiConfig config, PvOptimizer optimizer) {
		singleton = new SwitchCache(config, optimizer);
	}

	public static SwitchCache getInstance() {
		return singleton;
	}

	private SwitchCache(WaPiConfig config, PvOptimizer optimizer) {
		this.optimizer = optimizer;
		this.config = config;

		// Reuses the DeviceCache singleton if there is one, because initRelay looks up every
		// relay's device there during the first load.
		deviceCache = DeviceCache.getInstance() == null ? new DeviceCache(config) : DeviceCache.getInstance();

		worker = new Worker();
		worker.start();

		init();
	}

	public IRepository<IDevice> getDeviceCache() {
		return deviceCache;
	}

	private void init() {
		logger.info("init for meter {}", config.getMeterId());
		// The API key is set before the REST call; a failure here is only logged and the request
		// still goes out.
		authenticate();

		try {
			List<Switch> switches = getSwitches(config.getEnvironment(), config.getMeterId());
			// Null means a non-200 answer: the map keeps its contents and loaded stays false.
			if (switches != null) {
				cache.clear();
				for (Switch switc : switches) {
					initSwitch(switc);
				}

				// The count comes from the optimizer, so it counts registered relays, not switches
				// in the map.
				logger.info("init: {} switches loaded from wa-web-back", optimizer.size());
				loaded = true;
			} else {
				logger.warn("init: {} switches loaded from local cache", optimizer.size());
			}
		} catch (Exception e) {
			logger.warn("init problem: {} {}", e.getMessage(), e.toString());
			e.printStackTrace();
		}
	}

	public void retryLoading() {
		if (!loaded)
			init();
	}

	/**
	 * A deleted record removes the id from the map. Otherwise the record replaces any earlier one
	 * with that id, and each of its relays is built again.
	 */
	private void initSwitch(Switch switc) {
		if (switc.getDeleted()) {
			cache.remove(switc.getId());
		} else {
			cache.put(switc.getId(), switc);

			for (Relay relay : switc.getRelays()) {
				initRelay(switc, relay);
			}
		}
	}

	private void initRelay(Switch switc, Relay relay) {
		Long deviceId = relay.getDeviceIdentifier();
		// A relay with no device id or a negative one stays stored in its switch but gets no
		// switchable device.
		if (deviceId != null && deviceId >= 0) {
			Device device = deviceCache.getOne(deviceId);
			relay.setDeviceObject(device);
			logger.info("init switch {} loaded", switc.toString());

			// Each call builds a new device twin and relay object and adds it to the optimizer.
			ISwitchableDevice d = switchFactory(switc, relay, DeviceTwinCache.deviceTwinFactory(device, relay));
			// Null comes back for GPIO switches.
			if (d != null) {
				optimizer.addSwitch(d);
				logger.info("init switch {} {} loaded for device {}", switc.getBrand(), switc.getSwitchType(), device.getName());

				if (relay.getLowTemp() != null) {
					logger.info("  lowTemp={} lowTempWatt={} highTemp={} highTempWatt={}", relay.getLowTemp(), relay.getLowTempWatt(), relay.getHighTemp(), relay.getHighTempWatt());
				}
			}
		}
	}

	/**
	 * TasmotaRelay registers itself with TasmotaController in its constructor, so that controller
	 * must be initialized before Tasmota switches load.
	 */
	private ISwitchableDevice switchFactory(Switch switc, Relay relay, DeviceTwin deviceTwin) {
		switch (switc.getSwitchType()) {
		case Tasmota:
			return new TasmotaRelay(switc, relay, deviceTwin);
		case Iono:
			return new IonoRelay(switc, relay, deviceTwin);
		case Shelly:
			return new ShellyRelay(switc, relay, deviceTwin);
		case Evcc:
			return new EvccRelay(switc, relay, deviceTwin);
		case Loxone:
			return new LoxoneRelay(switc, relay, deviceTwin);
		case GPIO:
			logger.error("switchType={} NOT implemented", switc.getSwitchType());
			break;
		}


		return null;
	}

	/**
	 * GETs /api/switch/{meter} with the auth token and returns the parsed list only on HTTP 200,
	 * otherwise null.
	 */
	private List<Switch> getSwitches(String stage, long meter) throws HttpException, IOException {
		HttpMethod httpGet = new GetMethod(getWebBackHost(stage) + "/api/switch/" + meter);
		httpGet.setRequestHeader("X-Auth-Token", getAuthToken());
		String json;
		try {
			httpClient.executeMethod(httpGet);

			logger.info("getSwitches: HTTP Code={}", httpGet.getStatusCode());
			// The body is read inside the try, before the finally releases the connection.
			json = httpGet.getStatusCode() == 200 ? IOUtils.toString(httpGet.getResponseBodyAsStream(), StandardCharsets.UTF_8.name()) : null;
		} finally {
			httpGet.releaseConnection();
		}
		if (json != null) {
			logger.debug("getSwitches: json={}", json);
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<Switch>>() {
			}.getType();
			ArrayList<Switch> array = gson.fromJson(json, type);

			for (Switch sw : array) {
				// Every non-ASCII character of the brand becomes an underscore, e.g. "Größe" gives
				// "Gr__e".
				sw.setBrand(sw.getBrand().replaceAll("[^\\p{ASCII}]", "_"));
			}

			return array;
		} else {
			return null;
		}
	}

	private void authenticate() {
		try {
			setApiKey(config.getApiKey());
		} catch (Exception e) {
			logger.error("authenticate: " + e.getMessage());
		}
	}

	@Override
	public ISwitch getOne(long id) {
		return cache.get(id);
	}

	/**
	 * Fetches one switch's detail, applies it to the map and optimizer through initSwitch, and
	 * returns it. A first 401 re-authenticates and loops once. A second 401 or any other non-200
	 * status sets retry false, ends the loop and returns null, as does any exception.
	 */
	private Switch getOneFromDb(long pkey) {
		try {
			boolean retry = false;
			do {
				HttpMethod httpGet = new GetMethod(getWebBackHost(config.getEnvironment()) + "/api/switch/" + pkey + "/detail");
				httpGet.setRequestHeader("X-Auth-Token", getAuthToken());
				httpClient.executeMethod(httpGet);

				logger.info("getSwitches: HTTP Code={}", httpGet.getStatusCode());
				if (httpGet.getStatusCode() == 200) {
					String json = IOUtils.toString(httpGet.getResponseBodyAsStream(), StandardCharsets.UTF_8.name());
					logger.debug("getSwitches: json={}", json);
					// On the 200 path the connection is released here, since the method returns
					// before the release below.
					httpGet.releaseConnection();
					Gson gson = new Gson();
					Switch result = gson.fromJson(json, Switch.class);
					if (result != null) {
						result.setBrand(result.getBrand().replaceAll("[^\\p{ASCII}]", "_"));
						initSwitch(result);
					}
					return result;
				}

				// A 401 leads to new authentication and the same request again, once.
				if (httpGet.getStatusCode() == 401 && !retry) {
					authenticate();
					retry = true;
				} else
					retry = false;

				httpGet.releaseConnection();

			} while (retry);

		} catch (Exception e) {
			logger.error("error reading switch from web-back: {}", e.getMessage());
		}
		return null;
	}

	public int size() {
		return cache.size();
	}

	public Collection<Switch> getAll() {
		// A live view of the map's values, not a copy.
		return cache.values();
	}

	/**
	 * initRelay reads the device from deviceCache again rather than using the passed object.
	 */
	private void replaceDeviceReferences(Device device) {
		for (Switch switc : getAll()) {
			for (Relay relay : switc.getRelays()) {
				Long deviceId = relay.getDeviceIdentifier();
				if (deviceId != null && deviceId.equals(device.getId())) {
					initRelay(switc, relay);
				}
			}
		}
	}


	/**
	 * Runs on the worker thread. An Evcc switch change also asks WaPiMeterCache to reload its
	 * configuration. Entity types other than device and switch go to EntityChangedService.
	 */
	private void updateCaches(EntityChangedEvent event) {
		logger.info("entityChanged: {}", event.toString());
		switch (event.getEntity()) {
		case DEVICE:
			// The device fetch does not retry on 401 here, so the key is set before it;
			// getOneFromDb for switches handles 401 itself.
			authenticate();
			Device d = deviceCache.getOneFromDb(event.getPkey());
			if (d != null) {
				replaceDeviceReferences(d);
				logger.info("device updated: {}", d.toString());
			}
			break;
		case SWITCH:
			Switch s = getOneFromDb(event.getPkey());
			if (s != null) {
				logger.info("switch updated: {}", s.toString());

				if (s.getSwitchType().equals(SwitchType.Evcc)) {
					WaPiMeterCache.getInstance().setConfigReloadTriggered(true);
				}
			}
			break;
		default:
			EntityChangedService.getInstance().eventArrived(event);
			break;
		}
	}


	/**
	 * Filled by the MQTT callback and drained by the worker thread.
	 */
	private ConcurrentLinkedQueue<Event> workerQueue = new ConcurrentLinkedQueue<>();

	//Queue consumer
	private class Worker extends Thread {
		// CONSTRUCTORS:
		public Worker() {
			super("SwitchCache");
		}

		/**
		 * Handles at most one event per pass, then sleeps 10 ms. "ENCH" events are cast to
		 * EntityChangedEvent; "SLOP" events go to the optimizer.
		 */
		public void run() {
			while (!interrupted()) {
				// poll returns null on an empty queue, which only leads to the sleep.
				Event event = workerQueue.poll();

				if (event != null) {
					switch (event.getCid()) {
					case "ENCH":
						updateCaches((EntityChangedEvent) event);
						break;
					case "SLOP":
						optimizer.eventArrived(event);
						break;
					default:
						logger.warn("event ignored: {}", event.toString());
					}
				}

				try {
					sleep(10);
				} catch (InterruptedException e) {
					// silent
				}
			}
		}
	}

	@Override
	public void eventArrived(String topic, Event event) {
		// Messages are processed in thread safe mode
		workerQueue.add(event);
	}
}
