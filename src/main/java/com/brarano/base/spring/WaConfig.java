/*
 * Holds process-wide configuration in one static instance, which setSystemType or
 * setConfigProvider must create before get is called. Creating it runs init, which reads
 * application.properties and then, when spring.profiles.active is set, the matching profile file.
 * Environment variables override some of these values, and init fails fast when a required value
 * is absent. The environment name is resolved lazily from ENVIRONMENT and from whether a JUnit
 * class is on the call stack.
 */
package com.brarano.base.spring;

import com.brarano.base.util.WseRuntimeException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class WaConfig {
	public enum SystemType {PI, MONITORING, WEBSITE, STORM, MOBILE, MQTT, TESTBOARD};
	private SystemType systemType;
	private long meterId;
	
	private String mqttUrl;
	private String localhost;
	private String environment; //e.g. PROD or TEST or JUNIT
	private Long monitorIntervalMs;
	
	private long meterToLog = -1;	//-1 unless METER_TO_LOG is set
	
	private static WaConfig singleton = null;
	
	public static void setSystemType(SystemType systemType, long meterId) {
		singleton = new WaConfig(systemType, meterId);
		// Replacing the singleton re-reads every file, so a second call discards the earlier
		// configuration.
		singleton.init();
	}
	public static void setConfigProvider(WaConfig provider) {
		singleton = provider;
		singleton.init();
	}
	protected WaConfig(SystemType systemType, long meterId) {
		this.systemType = systemType;
		this.meterId = meterId;
	}
	public static WaConfig get() {
		if (singleton == null) throw new WseRuntimeException("systemType not defined: call setSystemType() first");
		return singleton;
	}
	public static boolean isInitialized() {
		return singleton != null;
	}
	private void init() {
    	String springProfilesActive = System.getProperty("spring.profiles.active");
    	// The base file is read first so that values in the profile file override it; e.g. profile
    	// TEST reads application-TEST.properties second.
    	readProperties("application.properties");
    	if (springProfilesActive != null && springProfilesActive.length() > 0) {
	    	readProperties("application-" + springProfilesActive + ".properties");
    	}
    	checkPropertiesAreSet();
		
		localhost = System.getenv("SIMULATE_LOCALHOST") != null ? System.getenv("SIMULATE_LOCALHOST") : "localhost";
		
		String meterToLogString = System.getenv("METER_TO_LOG");
		if (meterToLogString != null && meterToLogString.length() > 0) {
			// A non-numeric METER_TO_LOG throws NumberFormatException out of init.
			meterToLog = Long.parseLong(meterToLogString);
		}
	}
	private void readProperties(String configFile) {
		Properties prop = new Properties();		
		InputStream stream = null;
		try {
			// A resource that is not on the classpath yields a null stream, which Properties.load
			// rejects; that exception becomes a WseRuntimeException, so a named profile whose file
			// is absent stops init.
			stream = getClass().getClassLoader().getResourceAsStream(configFile);
			prop.load(stream);
			
			// A non-blank MQTT_URL environment variable wins over every file; otherwise a file
			// replaces mqttUrl only when it has the key.
			if(!StringUtils.isAllBlank(System.getenv("MQTT_URL"))) {
				mqttUrl = System.getenv("MQTT_URL");
			} else if (prop.getProperty("mqtt_url") != null) {
				mqttUrl = prop.getProperty("mqtt_url");
			}

			// A file without the key keeps the interval that an earlier file set.
			String defaultIntervalMs = Long.toString(monitorIntervalMs != null ? monitorIntervalMs : 15000);
			if(prop.getProperty("monitor.intervalMs", defaultIntervalMs) != null) {
				monitorIntervalMs = Long.parseLong(prop.getProperty("monitor.intervalMs", defaultIntervalMs));
			}
		} catch (Exception e) {
			throw new WseRuntimeException("Error reading: " + configFile, e);
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}
	private void checkPropertiesAreSet() {
		// Only MONITORING and TESTBOARD may run without an MQTT URL.
		if (systemType != SystemType.MONITORING && systemType != SystemType.TESTBOARD && getMqttUrl() == null) {
			throw new WseRuntimeException("mqttUrl is null");
		} 
		if (monitorIntervalMs == null) {
			throw new WseRuntimeException("monitorIntervalMs is null");
		}
	}

	public SystemType getSystemType() {
		return systemType;
	}
	public String getSystemName() {
		if (systemType == SystemType.PI) {
			// E.g. a PI with meter 7 is named PI7.
			return systemType.toString() + Long.toString(getMeterId());
		}
		return systemType.toString();
	}
	public long getMeterId() {
		return meterId;
	}
	public String getMqttUrl() {
		return mqttUrl;
	}
	public String getLocalhost() {
		return localhost;
	}
	public Long getMonitorIntervalMs() {
		return monitorIntervalMs;
	}
	public long getMeterToLog() {
		return meterToLog;
	}
	
	private static boolean isJUnitTest = false; 
	/**
	 * This makes isJUnitTest() return true even if no org.junit class is on the call stack.
	 */
	public static void setIsJUnitTest() {
		isJUnitTest = true;
	}
	public static boolean isJUnitTest() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		List<StackTraceElement> list=Arrays.asList(stackTrace);
		for(StackTraceElement element:list){
			// Any frame from an org.junit. class counts, so code called from a JUnit test sees
			// true without setIsJUnitTest.
			if(element.getClassName().startsWith("org.junit.")){
				return true;
			}           
		}
		
		return isJUnitTest;
	}
	public boolean isProdEnvironment() {
		return getEnvironment().contains("PROD");
	}
	public boolean isLoadTestEnvironment() {
		return getEnvironment().contains("LOAD");
	}
	public boolean isStagingEnvironment() {
		return getEnvironment().contains("STAG") || getEnvironment().contains("TEST");
	}
	public boolean isTestEnvironment() {
		// This reflects JUnit detection only, not the ENVIRONMENT value.
		return isJUnitTest();
	}
	/**
	 * If ENVIRONMENT is not defined then JUNIT is used if it is a JUnit test and PROD otherwise.<br>
	 * An ENVIRONMENT starting with STAG is mapped to TEST.
	 */
	public String getEnvironment() {
		// The value is computed once and cached; setEnvironment replaces it.
		if (environment == null) {
			String env = System.getenv("ENVIRONMENT");
			if (env == null && WaConfig.isJUnitTest() == true) env = "JUNIT";
			if (env == null || env.length() == 0 || env.startsWith("PROD")) {
				env = "PROD";
			} else if (env.startsWith("STAG")) {
				// E.g. STAGING becomes TEST, while LOADTEST is kept as it is and then satisfies
				// both isLoadTestEnvironment and isStagingEnvironment.
				env = "TEST";
			}
			environment = env;
		}
		return environment;
	}
	public void setEnvironment(String env) {
		environment = env;
	}
}
