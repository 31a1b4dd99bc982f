/*
 * Reports runtime diagnostics over MQTT. The constructor gathers the host's IPv4 and MAC address,
 * records the start time and schedules this TimerTask. run then builds a DiagEvent with uptime,
 * CPU temperature, reading count and version, and sends it on the DIAG topic. Nothing is sent
 * until setSystem supplies the system id and application class, and sends are throttled to the
 * configured monitor interval. The most recently constructed instance is kept as a static
 * singleton, and shutDown stops the timer and closes the MQTT client.
 */
package com.brarano.base.spring.monitor;

import com.brarano.base.event.DiagEvent;
import com.brarano.base.spring.TimeStamp;
import com.brarano.base.spring.WaConfig;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.base.util.WaFatalExceptionHandler;
import com.brarano.base.util.WseRuntimeException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Instant;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Periodically sends diagnostic metrics of the running system.
 */
public class Monitor extends TimerTask {
	private static final WaLogger logger = new WaLogger(Monitor.class);

	private long system = -1;
	private Class<?> applicationClass;
	private WaMqttClient sender;
	private Instant buildTime;
	private WaFatalExceptionHandler handler = null;
	private long startTs;
	private long lastCallTs;
	private long readingCounter = 0;
	/**
	 * Set by init to the most recently constructed Monitor; null until one exists.
	 */
	private static Monitor singleton = null;
	private Timer timer = null;
	private String ip = null;
	private String mac = null;

	public Monitor(final Instant buildTime) {
		init(buildTime);
	}
	
	public Monitor(final Instant buildTime, final WaFatalExceptionHandler handler) {
		this.handler = handler;
		init(buildTime);
	}
	
	private void init(final Instant buildTime) {
		this.sender = WaMqttClient.getMonitoringMqttClient();
		this.startTs = System.currentTimeMillis();
		this.ip = getPublicIPv4();
		this.mac = getMacAddress();
		this.lastCallTs = startTs;
		this.buildTime = buildTime;
		singleton = this;
		this.timer = new Timer();
		// Ticks after 2 s and then every 15 s; run drops ticks that come before the configured
		// interval has passed, so with a 60000 ms interval only every fourth tick sends.
		this.timer.scheduleAtFixedRate(this, 2000, 1000*15);
	}
	public void shutDown() {
		logger.info("shutdown: terminate monitor");
		timer.cancel();
		sender.close();
	}
	
	public static Monitor getSingleton() {
		return singleton;
	}

	public void setSystem(final long system, final Class<?> applicationClass) {
		this.system  = system;
		this.applicationClass = applicationClass;
		logger.info("Version: " + getVersion(applicationClass));
		logger.info("BuildTime: " + (buildTime != null ? TimeStamp.toStringFull(buildTime.toEpochMilli()) : "?"));
		logger.info("Start sending metrics for {} to: {}", systemName(system), sender.getMqttUrl());
	}
	
	@Override
	public void run() {
		try {
			// -1 is the unset marker; systemName also maps it to NONE.
			if (system == -1) {
				logger.warn("waiting for setSystem()");
				return;
			}
			final long now = System.currentTimeMillis();
			// lastCallTs starts at startTs, so the first send waits one full interval after
			// construction, not just the 2 s timer delay.
			if (now - lastCallTs < WaConfig.get().getMonitorIntervalMs()) {
				return;
			}
			lastCallTs = now;
			long temperature = readTempRasPI();
			long version = getVersion(applicationClass);
			// @formatter:off
			final DiagEvent diag = new DiagEvent(now, 
					system, getUptime(), temperature, readingCounter, version, buildTime != null ? buildTime.toEpochMilli() : 0,
					WaConfig.get().getEnvironment(), "", ip != null ? ip : "unknown", mac != null ? mac : "unknown");
			// @formatter:on
			sender.send(WaMqttClient.Topic.DIAG, diag);
		} catch (final WseRuntimeException e) {
			// Only WseRuntimeException is caught; it is logged and passed to the fatal handler
			// when one was given.
			logger.error("cant send metrics: " + e.getMessage());
			if (handler != null) {
				handler.notify(e);
			}
		}
	}
	
	public static String getMacAddress() {
		try {
			// First asks the interface bound to the local host name; if it has no hardware
			// address, the first enumerated interface that has one is used.
			final InetAddress localHost = InetAddress.getLocalHost();
		    NetworkInterface ni = NetworkInterface.getByInetAddress(localHost);
		    byte[] mac = ni != null ? ni.getHardwareAddress() : null;
		    if (mac != null) {
		    	return convertToMacAddress(mac);
		    }

		    Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();

		    while (list.hasMoreElements()) {
		        NetworkInterface network = list.nextElement();

		        mac = network.getHardwareAddress();
		        
		        if (mac != null) {
		        	return convertToMacAddress(mac);
		        }
		    }
		} catch (Exception e) {
			logger.error("cant read mac_address: " + e.getMessage());
		}
		// Empty string when no interface reports a hardware address or the lookup throws.
		return "";
	}
	
	/**
	 * Two uppercase hex digits per byte and no separators, e.g. bytes 0x0A, 0x1B give 0A1B.
	 */
	private static String convertToMacAddress(final byte[] mac) {
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < mac.length; i++) {
	        sb.append(String.format("%02X", mac[i]));
	    }
	    logger.info("MAC address: " + sb.toString());
	    return sb.toString();
	}
	
	public static String  getPublicIPv4() {
		String ipToReturn = null;
		
		try {
			// Connecting a UDP socket sends no packet; it only makes the OS pick a route, so
			// getLocalAddress names the interface that would reach the probe host.
			try(final DatagramSocket socket = new DatagramSocket()){
		          // IP_PROBE_HOST points the probe at another address, e.g. 127.0.0.1 off the Pi.
		          String probeHost = System.getenv("IP_PROBE_HOST") != null ? System.getenv("IP_PROBE_HOST") : "8.8.8.8";
		          socket.connect(InetAddress.getByName(probeHost), 10002);
		          ipToReturn = socket.getLocalAddress().getHostAddress();
		    } catch (java.io.IOException noRoute) {
		          // without a route to the probe host the interfaces below are asked
		    }
			
			// In the fallback scan, every non-loopback address matching the IPv4 pattern
			// overwrites the previous one, so the last match wins; null is returned if none match.
			if (ipToReturn == null) {
				final Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
				while(e.hasMoreElements())
				{
				    NetworkInterface n = e.nextElement();
				    Enumeration<InetAddress> ee = n.getInetAddresses();
				    while (ee.hasMoreElements())
				    {
				        InetAddress i = ee.nextElement();
				        final String currentAddress = i.getHostAddress();
				        boolean local = i.isSiteLocalAddress();
			            boolean loopBack = i.isLoopbackAddress();
			            boolean valid = validate(currentAddress);
			            logger.info("IP address {} found local:{}, loopBack:{} valid:{}", 
			            		currentAddress, local, loopBack, valid);
				        if (!i.isLoopbackAddress() && validate(currentAddress)) {
				            ipToReturn = currentAddress;
				        } else {
				            logger.info("{} not validated as public IPv4", currentAddress);
				        }
				    }
				}
			}

			logger.info("IP address: {}", ipToReturn);
		} catch (Exception e) {
			logger.error(e.toString());
		}
		
		return ipToReturn;
	}
	
	private final static Pattern IPv4RegexPattern = Pattern.compile(
            "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}" +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	
    public static boolean validate(final String ip) {
        return IPv4RegexPattern.matcher(ip).matches();
    }
    
	public void reading() {
		// Counts readings since start; the running total goes into every DiagEvent and is never
		// reset.
		readingCounter++;
	}
	public long getUptime() {
		long now = System.currentTimeMillis();
		// Whole seconds since construction, truncated, e.g. 90500 ms gives 90.
		return (now - startTs) / 1000;
	}

	public static long getVersion(Class<?> applicationClass) {
		String implVersion = applicationClass.getPackage().getImplementationVersion();
		if (implVersion != null) {
			logger.debug("parsing: {}", implVersion);
			// Each numeric dot part adds two decimal digits: 1.2.3 gives ((1*100)+2)*100+3 =
			// 10203. A part that fails to parse is skipped, so 1.2.3-SNAPSHOT gives 102.
			final String[] split = implVersion.split("\\.");
			long version = 0;
			for (int i = 0; i < split.length; i++) {
				try {
					long part = Integer.parseInt(split[i]);
					version = (version * 100) + part;
				} catch (NumberFormatException ex) {
					// try next
				}
			}
			return version;
		}
		
		implVersion = System.getenv("HEROKU_RELEASE_VERSION");
		if (implVersion != null) {
			logger.debug("parsing: {}", implVersion);
			try {
				// Drops the first character before parsing, e.g. v42 gives 42; a parse failure
				// falls through to 0.
				return Integer.parseInt(implVersion.substring(1));
			} catch (NumberFormatException ex) {
				logger.error(ex.toString());
			}			
		}
		
		return 0;
	}
	
	/**
	 * return temperature RasPI
	 */
	public long readTempRasPI() {
		final String fileName = "/sys/class/thermal/thermal_zone0/temp";
		String line = null;
		BufferedReader bufferedReader = null;
		logger.debug("readTempRasPI");
		try {
			FileReader fileReader = new FileReader(fileName);
			bufferedReader = new BufferedReader(fileReader);
			if ((line = bufferedReader.readLine()) != null) {
				logger.debug("readTempRasPI: {}", line);
				// The file holds millidegrees Celsius; the integer division truncates before the
				// float conversion, so 48712 gives 48.
				float tempC = Integer.parseInt(line) / 1000;
				close(bufferedReader);
				return (long) tempC;
			}
			bufferedReader.close();
		} catch (FileNotFoundException ex) {
			close(bufferedReader);
		} catch (IOException ex) {
			close(bufferedReader);
		}
		// 0 when the file is missing, empty or unreadable.
		return 0;
	}
	private void close(final BufferedReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static String systemName(final long id) {
		// @formatter:off
		switch((int)id) {
		case -5: return "wa-tools-mqtt";
		case -4: return "wa-monitoring";
		case -3: return "wa-web-back";
		case -2: return "wa-storm";
		case -1: return "NONE";
		default: return "watt-meter";
		}
		// @formatter:on
	}
}
