/*
 * Keeps an in-memory map of meters keyed by meter id. The map is filled from the back-end REST API
 * and refreshed when EntityChangedService reports a meter change. init creates the single instance
 * (or swaps in a new config) and sets the API key; getInstance returns null until init has run.
 * getOne serves from the map and fetches on a miss, while getMeter and getHubMeters issue
 * authenticated GETs and parse the JSON with a configured Gson. A change notification re-fetches
 * the meter and raises configReloadTriggered, which callers read and reset.
 */
package com.brarano.pi;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.brarano.base.event.EntityChangedEvent;
import com.brarano.base.persistence.IRepository;
import com.brarano.base.persistence.definition.IMeter;
import com.brarano.base.service.EntityChangedService;
import com.brarano.base.spring.domain.Meter;
import com.brarano.base.spring.rest.WaWebBackRestAccess;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaPiMeterCache extends WaWebBackRestAccess implements IRepository<IMeter>, EntityChangedService.EntityChangedListener {

	
	public static final Logger logger = LoggerFactory.getLogger(WaPiMeterCache.class);

	private Map<Long, IMeter> cache = new HashMap<Long, IMeter>();
	private WaPiConfig config;
	
	/**
	 * Set by entityHasChanged and never cleared in this class; callers reset it through
	 * setConfigReloadTriggered.
	 */
	private boolean configReloadTriggered = false;
	
	private static WaPiMeterCache singleton = null;
	
	public static void init(WaPiConfig config) {
		if(singleton == null) {
			singleton = new WaPiMeterCache(config);
		} else {
			// A second init keeps the existing cache and listener registration, replaces only
			// config, and then re-authenticates.
			singleton.config = config;
		}
		singleton.authenticate();
	}
	
	public static WaPiMeterCache getInstance()  {
		return singleton;
	}

	private WaPiMeterCache(WaPiConfig config) {
		this.config = config;
		// The constructor runs only from the first init call, so the listener is registered once.
		EntityChangedService.getInstance().registerChangeListener(EntityChangedEvent.Entity.METER, this);
	}
	
	private void authenticate() {
		try {
			// A failure here is only logged, and init still completes.
			setApiKey(config.getApiKey());
		} catch (Exception e) {
			logger.error("authenticate: " + e.getMessage());
		}
		
	}
	
	private IMeter updateCache(IMeter meter) {
		
		// An existing entry is updated in place rather than replaced, so objects already handed
		// out by getOne see the new values. The cache key never changes.
		IMeter result = cache.get(meter.getMeter());
		
		if(result != null) {
			if(meter.getDeleted() && !result.getDeleted())
				logger.info("M={} meter got deleted: {}", meter, meter.getName());
			result.setDeleted(meter.getDeleted());
			result.setType(meter.getType());
			result.setName(meter.getName());
			result.setMacAddress(meter.getMacAddress());
			result.setReadingsPerMinute(meter.getReadingsPerMinute());
			result.setSubscriptionType(meter.getSubscriptionType());
			result.setSubscriptionUntil(meter.getSubscriptionUntil());
			result.setIpAddress(meter.getIpAddress());			
			result.setHubMeterId(meter.getHubMeterId());		
			result.setPurpose(meter.getPurpose());
			result.setPartner(meter.getPartner());
		} else {
			result = meter;
			cache.put(meter.getMeter(), result);
		}
		
		return result;
		
	}
	
	
	/**
	 * Returns null when the back end yields nothing, leaving the cache untouched for that id.
	 */
	private IMeter getFromBackend(long id) {
		IMeter meter = getMeter(id);
		if (meter != null) {
			return singleton.updateCache(meter);
		} else  {
			logger.error("getFromBackend(meter={}) failed", id);
			return null;
		}
	}

	private ExclusionStrategy strategy = new ExclusionStrategy() {

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}

		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			// Applies only when serializing; deserialization still fills fields whose names start
			// with "home".
			return (f.getName().startsWith("home")); // skip all fields, where we get home_... 
		}
	};

	private JsonDeserializer<Date> deserializer = new JsonDeserializer<Date>() {
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// Reads the JSON value as epoch milliseconds, so 0 gives 1970-01-01 UTC.
			return (json == null ? null : new Date(json.getAsLong()));
		}
	};

	private Gson gson = new GsonBuilder()
			.addSerializationExclusionStrategy(strategy)
			.registerTypeAdapter(Date.class, deserializer)
			.create();

	private Meter getMeter(long meter) {
		Meter result = null;

		// Requests <host>/api/meter/<id>/detail for the configured environment.
		HttpMethod httpGet = new GetMethod(getWebBackHost(config.getEnvironment()) + "/api/meter/" + meter + "/detail");

		try {	
			
			httpGet.setRequestHeader("X-Auth-Token", getAuthToken());
			
			httpClient.executeMethod(httpGet);
			
			logger.info("getMeter: HTTP Code={}", httpGet.getStatusCode());

			// Any status other than 200, or any exception, leaves result null.
			if (httpGet.getStatusCode() == 200) {
				
				String json = IOUtils.toString(httpGet.getResponseBodyAsStream(), StandardCharsets.UTF_8.name());
				logger.debug("getMeter: json={}", json);

				Type type = new TypeToken<Meter>() {
				}.getType();
				result = gson.fromJson(json, type);
			} 
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		// Reached on every path, because exceptions are caught above.
		httpGet.releaseConnection();

		return result;
	}
		
	public List<Meter> getHubMeters(long meter) {
		IMeter hub =  getOne(meter);
		List<Meter> result = new ArrayList<Meter>();
		
		// Returns an empty list when the meter cannot be loaded or is not a hub; getOne may fetch
		// it first.
		if(hub == null || hub.isHub() == false) return result;
			
		String url = getWebBackHost(config.getEnvironment()) + "/api/meter/" + meter + "/hubMeters";
		
		HttpMethod httpGet = new GetMethod(url);
		
		try {
	
			// Resets the API key from config before each call, whereas getMeter relies on the key
			// set in init.
			setApiKey(config.getApiKey());
			httpGet.setRequestHeader("X-Auth-Token", getAuthToken());
			
			httpClient.executeMethod(httpGet);
			
			if (httpGet.getStatusCode() == 200) {
				
				String json = IOUtils.toString(httpGet.getResponseBodyAsStream(), StandardCharsets.UTF_8.name());
				logger.debug("getHubMeters: {}", json);
	
				Type type = new TypeToken<List<Meter>>() {
				}.getType();
				result = gson.fromJson(json, type);
			 
				// Each hub meter is merged into the cache, so later getOne calls for it need no
				// request.
				for(IMeter m : result) {
					updateCache(m);
				}
				
				httpGet.releaseConnection();
				return result;
			}
			// Non-200 responses fall through to the empty list.
			logger.error("{} returns {}", url, httpGet.getStatusCode());
		} catch (Exception e) {
			logger.error("getHubMeters {}", e.getMessage());
		}

		httpGet.releaseConnection();

		
		return result;
	}

	
	
	@Override
	public IMeter getOne(long id) {
		IMeter result = cache.get(id);
		if (result == null) {
			// Only misses reach the network. A failed fetch returns null and caches nothing, so
			// the next call tries again.
			result = getFromBackend(id);
		}

		return result;
	}

	public List<IMeter> findByMeter(IMeter meter) {
		List<IMeter> result = new ArrayList<IMeter>();

		for (IMeter m : cache.values()) {
			// Matches by IMeter.equals and returns an empty list when nothing matches.
			if (m.equals(meter)) {
				result.add(m);
			}
		}

		return result;
	}

	public IMeter getByMacAddress(String macAddress) {
		for (IMeter m : cache.values()) {
			// A null address never matches. If several meters share an address, which one is
			// returned follows HashMap iteration order.
			if (macAddress != null && macAddress.equals(m.getMacAddress())) {
				return m;
			}
		}
		return null;
	}

	
	@Override
	public void entityHasChanged(EntityChangedEvent.Crud crud, long pkey) {
		logger.info("Meter {} has changed, reload cache", pkey);
		IMeter changed = getFromBackend(pkey); // fetch from back-end and update in memory cache
		if(changed == null) { 
			logger.error("entityHasChanged: invalid pkey " + pkey);
		}
		
		// The flag is raised even when the fetch failed.
		setConfigReloadTriggered(true);
	}

	public boolean isConfigReloadTriggered() {
		return configReloadTriggered;
	}

	public void setConfigReloadTriggered(boolean configReloadTriggered) {
		this.configReloadTriggered = configReloadTriggered;
	}
}
