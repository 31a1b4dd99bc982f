/*
 * Creates events from parsed tuples by looking up a prototype registered under the tuple's cid and
 * filling a fresh copy via newInstance and setValues. The registry is a static map, so init must
 * run before createEvent or every lookup yields null. The two-argument init also stores meter and
 * device repositories, which getMeter and the device helpers read; without them these return
 * placeholders or defaults instead of stored data.
 */
package com.brarano.base.event;

import com.brarano.base.persistence.IRepository;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.persistence.MeterPurpose;
import com.brarano.base.persistence.MeterType;
import com.brarano.base.persistence.definition.IDevice;
import com.brarano.base.persistence.definition.IDeviceType;
import com.brarano.base.persistence.definition.IMeter;

import java.util.HashMap;
import java.util.Map;

public class EventFactory {

	/**
	 * Keyed by the full cid including any version digit, so PWER and PWER0 are separate entries
	 * and an unknown key simply finds nothing.
	 */
	private static HashMap<String, Event> map = new HashMap<>();

	private static void register(Event event) {

		map.put(event.getCidWithVersion(), event);
	}

	/**
	 * Re-running replaces entries with the same key, so repeated calls leave one prototype per
	 * cid.
	 */
	public static void init() {

		register(new HintEvent("HINT"));

		register(new PowerEvent("PWER"));
		register(new PowerEvent("PWER0"));
		register(new PowerSingleEvent());
		register(new PowerThreePhaseEvent("PW3P"));
		register(new Power15SecEvent("P15S"));

		register(new Grid15SecEvent("G15S"));

		register(new PowerUsageEvent("PUSE"));
		register(new PredictionEvent("PRED"));
		register(new SlopeEvent("SLOP"));
		register(new SolarEvent("SOLA"));
		register(new DiagEvent("DIAG"));
		register(new DiagEvent("DIAG0"));

		register(new TimerEvent("TIME"));
		register(new ModelEvent("MODL"));

		register(new EntityChangedEvent("ENCH"));

		register(new AlertEvent("ALRT"));

		register(new LogEvent("LOGG"));
	}

	private static IRepository<IMeter> meterRepo = null;
	private static IRepository<IDevice> deviceRepo = null;

	public static void init(IRepository<IMeter> mRepo, IRepository<IDevice> dRepo) {

		meterRepo = mRepo;
		deviceRepo = dRepo;

		init();
	}

	public static Event createEvent(Map<String, Object> tuple) {

		String cid = (String)tuple.get("cid");

		// Lookup uses the exact cid text, e.g. "DIAG0" matches the DIAG0 prototype but "DIAG1"
		// matches nothing and null is returned.
		Event event = map.get(cid);

		if (event != null) {

			// The registered prototype is never filled; each call works on its own new instance.
			Event newEvent = event.newInstance();

			newEvent.setValues(tuple);

			return newEvent;
		}

		return null;
	}

	public static IRepository<IDevice> getDeviceRepository() {
		return deviceRepo;
	}

	public static IDevice getDeviceForId(Long device) {
		// Without a device repository every lookup returns null, so getDeviceName falls back to
		// "device#" plus the id, e.g. "device#7".
		return deviceRepo == null ? null : deviceRepo.getOne(device);
	}

	public static String getDeviceName(long device) {

		IDevice d = getDeviceForId(device);
		return d == null ? "device#" + device : d.getName();
	}

	public static long getDeviceType(long device) {

		// -1 when no device is found or no device repository is set.
		IDevice d = getDeviceForId(device);
		IDeviceType dt = d == null ? null : d.getDeviceType();
		return dt != null ? dt.getId() : -1;
	}

	public static IRepository<IMeter> getRepository() {
		return meterRepo;
	}


	/**
	 * Placeholder meter for ids that cannot be loaded: it reports the given id, type none, name
	 * NONE and otherwise null, false, empty or -1 values, and ignores every setter except
	 * setReadingsPerMinute.
	 */
	private static class MeterUnknown implements IMeter {


		@Override
		public Boolean getDeleted() {
			return false;
		}

		@Override
		public void setDeleted(Boolean deleted) {
		}

		private long meter = -1;

		public MeterUnknown(long meter) {
			this.meter = meter;
		}

		@Override
		public long getMeter() {
			return meter;
		}

		@Override
		public void setMeter(long meter) {

		}

		@Override
		public MeterType getType() {
			return MeterType.none;
		}

		@Override
		public void setType(MeterType type) {

		}

		@Override
		public String getName() {
			return "NONE";
		}

		@Override
		public void setName(String name) {

		}

		@Override
		public Long getHomeIdentifier() {
			return null;
		}

		@Override
		public String getMacAddress() {
			return "";
		}

		@Override
		public void setMacAddress(String macAddress) {

		}

		/**
		 * Default rate of 240 readings per minute reported for unknown meters.
		 */
		private long readingsPerMinute = 240;

		@Override
		public long getReadingsPerMinute() {
			return readingsPerMinute;
		}

		@Override
		public void setReadingsPerMinute(long readingsPerMinute) {
			this.readingsPerMinute = readingsPerMinute;
		}

		@Override
		public String mqttTopic() {
			return "??";
		}

		@Override
		public java.sql.Date getSubscriptionUntil() {
			return null;
		}

		@Override
		public boolean isPremium() {
			return false;
		}

		@Override
		public boolean isStandard() {
			return false;
		}

		@Override
		public boolean isBasic() {
			return false;
		}

		@Override
		public void setSubscriptionUntil(java.sql.Date value) {

		}

		@Override
		public String getSubscriptionType() {
			return null;
		}

		@Override
		public void setSubscriptionType(String value) {

		}

		@Override
		public String getIpAddress() {
			return null;
		}

		@Override
		public void setIpAddress(String ipAddress) {

		}

		@Override
		public MeterCategory getCategory() {
			return null;
		}

		@Override
		public MeterPurpose getPurpose() {
			return null;
		}

		@Override
		public void setPurpose(MeterPurpose purpose) {

		}

		@Override
		public long getHubMeterId() {
			return -1;
		}

		@Override
		public void setHubMeterId(long hubMeterId) {

		}

		@Override
		public long getDeviceId() {
			return -1;
		}

		@Override
		public void setDeviceId(long deviceId) {

		}

		@Override
		public boolean isHub() {
			return false;
		}

		@Override
		public String getPartner() {
			return null;
		}

		@Override
		public void setPartner(String partner) {

		}
	}

	/**
	 * Shared instance returned for meter -1, the id Event uses when a tuple names no meter.
	 */
	final static private IMeter meterNone = new MeterUnknown(-1L);


	public static IMeter getMeter(long meter) {

		if (meter == -1L) return meterNone;

		IMeter result = null;

		if (meterRepo != null) {

			try {

				// Calling getMeter on the result makes a null result throw inside the try, so it
				// falls back to a MeterUnknown like any other lookup failure.
				result = meterRepo.getOne(meter);
				result.getMeter();
			} catch (Throwable e) {

				result = null;
				// Failures are only printed to standard output, never rethrown; the caller always
				// gets a non-null meter.
				System.out.println("ERROR: reading meter=" + meter + " : " + e.toString());
			}
		}

		if (result == null)
			result = new MeterUnknown(meter);

		return result;
	}
}
