/*
 * Holds the Pi-side settings in a Properties object that is read from a file, optionally
 * overridden by command-line arguments, and written back to that file. Both constructors call
 * init, which calls load to pick and read the file. When arguments exist, init then applies them
 * through the setters and calls store to save them to the same path. Every getter and setter reads
 * or writes prop directly, so a value set after construction persists only if store is called
 * again. The API key and the Loxone access value pass through AesEncoder before they are stored.
 */
package com.brarano.pi;

import com.brarano.base.persistence.MeterType;
import com.brarano.base.spring.AesEncoder;
import com.brarano.base.spring.WaConfig;
import com.brarano.base.spring.WaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Properties;

public class WaPiConfig extends WaConfig {

	private final static WaLogger logger = new WaLogger(WaPiConfig.class);

	/**
	 * Fixed rate returned by getSamplesPerMinute; it is never read from the properties file.
	 */
	private static final long samplesPerMinute = 60L;
	private static final String propertiesFileName = "wa-pi.properties";
	
	/**
	 * Shared by load and store. load may replace it with the -c argument or a fallback location,
	 * so store writes to wherever the values were read from, or were attempted to be read from.
	 */
	private String filePathString = propertiesFileName;

	private Properties prop;

	/**
	 * Stays empty until getMacAddress runs, which fills it as a side effect.
	 */
	private String ipAddress = "";

	private AesEncoder encoder = new AesEncoder(); 
	
	public WaPiConfig() throws Exception {
		super(SystemType.PI, -1);
		
		init(null); 
	}

	public WaPiConfig(String args[]) throws Exception {
		super(SystemType.PI, -1);
		
		for (int i = 0; i < (args != null ? args.length : 0); i++) {
			// Any argument containing "ccess" is logged as "sensible data", so a
			// loxoneAccess=user:password value never reaches the log.
			logger.info("args[{}]: {}", i, (args[i].contains("ccess") ? "sensible data" : args[i]));
		}

		init(args);
	}

	private void init(String args[]) throws Exception{
		
		prop = new Properties();
		
		// A missing or unreadable file only logs a warning. prop keeps whatever was loaded, and
		// the arguments below still apply.
		try {
			load(args);
		} catch (Exception e) {
			logger.warn("cant read: " + propertiesFileName);
		}
		
		if (args != null && args.length >= 1) {
			
			// When arguments are given but the file named no meter type, the type defaults to
			// SmartPi. A type named later in the arguments overrides it.
			if(getMeterType() == null || getMeterType().toString().length() == 0 || getMeterType().compareTo(MeterType.none) == 0) {
				setMeterType(MeterType.SmartPi);
			}
						
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith("meter=")) {
					// substring(6) drops "meter=", so "meter=42" gives 42. A non-numeric value
					// makes Long.parseLong throw NumberFormatException, which propagates out of
					// the constructor.
					String meterIdStr = args[i].substring(6, args[i].length());
					long meterId = Long.parseLong(meterIdStr);
					// A negative id is only logged; it is still stored below.
					if (meterId < 0) {
						logger.error("meter= parameter has to be >= 0: " + args[i]);
					} else {
						logger.warn("meter = " + meterId);
					}
					setMeterId(meterId);
				} else 
				if (args[i].startsWith("loxoneAccess=")) {
					// substring(13) drops "loxoneAccess=", so "loxoneAccess=u:p" yields "u:p",
					// which setLoxoneAccess stores encoded.
					String loxoneAccess=args[i].substring(13, args[i].length());
					logger.warn("loxoneAccess=provided by command line");
					setLoxoneAccess(loxoneAccess);
				} else
				if (args[i].equalsIgnoreCase("SmartPi")) {
					setMeterType(MeterType.SmartPi);
					logger.warn(MeterType.SmartPi.toString());
				} else
				if (args[i].equalsIgnoreCase("iWattMeter")) {
					setMeterType(MeterType.iWattMeter);
					logger.warn(MeterType.iWattMeter.toString());
				} else
				if (args[i].equalsIgnoreCase("IOTHub")) {
					setMeterType(MeterType.IOTHub);
					logger.warn(MeterType.IOTHub.toString());
				} else
				if (args[i].equalsIgnoreCase("iWattController")) {
					setMeterType(MeterType.iWattController);
					logger.warn(MeterType.iWattController.toString());
				} else
				if (args[i].equals("-c")) {
					// Skips the file name that follows -c, because load has already consumed it.
					i++;
				} else {
					logger.error("Unknown parameter: " + args[i]);
					logger.info("Usage java wa-pi.jar -c <config file name> meter=<meterId>");
					logger.info("  pvInverterType=<fronius | kostalpiko | kostalpiko15 | kostalplenticore | iwattmeter> pvInverterHost=<IP-Adress of pv inverter> pvInverterUser=<user name> pvInverterPass=<password>");
					logger.info("  apiKey=<apiKey> loxoneAccess=<Loxonf UID>:<Loxone PWD>");
					logger.info("  [SmartPi | Efergy | iWattMeter | leChacal | IOTHub | SmartPowerController]");
				}
			}
		
			// Writes the merged values back to filePathString, so the arguments persist for a
			// later start without arguments. With no arguments, nothing is written.
			store();
		}
		
		// -1 is what getMeterId returns when meterId is absent or empty.
		if (getMeterId() == -1) {
			logger.warn("Parameter: meter=<id> is missing");
		}
				
		logger.info("Config loaded, product name: " + getProductName());
	}

	/**
	 * Returns the first interface, in enumeration order, that has a hardware address, as uppercase
	 * hex with no separators: bytes 0x0A and 0xFF give "0AFF". Interfaces with a null hardware
	 * address are skipped. Returns "" when none is found or any exception occurs.
	 */
	public String getMacAddress() {
		try {
			InetAddress ip = InetAddress.getLocalHost();
			ipAddress = ip.getHostAddress();
			logger.info("IP address: " + ipAddress);

			Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();

			while (list.hasMoreElements()) {
				NetworkInterface network = list.nextElement();
				byte[] mac = network.getHardwareAddress();
				if (mac != null) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < mac.length; i++) {
						sb.append(String.format("%02X", mac[i]));
					}
					logger.info("MAC address: " + sb.toString());
					return sb.toString();
				}
			}
		} catch (Exception ex) {
			logger.error("cant read mac_address: " + ex.getMessage());
		}

		return "";

	}

	private boolean fileExists(String filePath) {
		File f = new File(filePath);
        return f.exists() && !f.isDirectory();
	}

	
	public void load(String args[]) throws IOException {
		boolean userDefinedConfigFileName = false;
		// If -c appears more than once, the last one followed by a value wins, because the loop
		// keeps going.
		if (args != null && args.length >= 1) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-c")) {
					if (i + 1 < args.length) {
						filePathString = args[i + 1];
						// A missing -c file is still used. The FileInputStream below then throws,
						// and init logs the warning.
						if (!fileExists(filePathString)) {
							logger.warn("specified config file not found: " + filePathString);
						}
						logger.info("use config file: " + filePathString);
						userDefinedConfigFileName = true;
					} else {
						logger.error("<config file name> expected after option -c");
					}
				}
			}
		} 

		
		// Without -c, this falls back from the default relative path to /etc/wa-pi.properties and
		// then to /home/pi/wa-pi.properties. The last path is used even if it does not exist.
		if(!userDefinedConfigFileName && !fileExists(filePathString)) {
			filePathString = "/etc/wa-pi.properties";
			if(!fileExists(filePathString)) {
				filePathString = "/home/pi/wa-pi.properties";
			}
		} 
		
		try (InputStream in = new FileInputStream(filePathString)) {
			prop.load(in);
		}
		logger.info("loaded from: " + filePathString);

		// Going through setEnvironment keeps the superclass value in step with the file.
		if(prop.getProperty("environment") != null)
			setEnvironment(prop.getProperty("environment"));
	}

	public void store() throws IOException {
			// Replaces the whole file with prop's current contents; Properties.store writes the
			// comment line and a timestamp line first.
			try (OutputStream out = new FileOutputStream(filePathString)) {
				prop.store(out, "Watt Analytics Meter Properties");
			}
	}

	public String getMqttBroker() {
		return prop.getProperty("mqttBroker");
	}

	public void setMqttBroker(String mqttBroker) {
		prop.setProperty("mqttBroker", mqttBroker);
	}

	/**
	 * Returns -1 when the key is absent. Port 1883 becomes 8883 and 1884 becomes 8884; other ports
	 * are unchanged. A non-numeric value throws NumberFormatException.
	 */
	public long getMqttPort() {
		if(prop.getProperty("mqttPort") == null)
			return -1;
		long mqttPort = Long.parseLong(prop.getProperty("mqttPort"));
		if (mqttPort == 1883 || mqttPort == 1884) // standard broker ports are shifted by 7000
			mqttPort += 7000;
		return mqttPort;
	}

	public void setMqttPort(long mqttPort) {
		prop.setProperty("mqttPort", Long.toString(mqttPort));
	}

	public String getMqttUser() {
		return prop.getProperty("mqttUser");
	}

	public void setMqttUser(String mqttUser) {
		prop.setProperty("mqttUser", mqttUser);
	}

	public String getMqttPassword() {
		return prop.getProperty("mqttPassword");
	}

	public void setMqttPassword(String mqttPassword) {
		prop.setProperty("mqttPassword", mqttPassword);
	}
	
	public String getMqttPasswordIotHub() {
		return prop.getProperty("mqttPasswordIotHub");
	}

	public void setMqttPasswordIotHub(String mqttPasswordIotHub) {
		prop.setProperty("mqttPasswordIotHub", mqttPasswordIotHub);
	}	

	/**
	 * The stored value is encoded. This returns null when the key is absent or when decoding
	 * throws GeneralSecurityException.
	 */
	public String getApiKey() {
		String encoded = prop.getProperty("apiKey");
		try {
			if(encoded == null) return null;
			return encoder.decodeBase64Aes(encoded);
		} catch (GeneralSecurityException e) {
			logger.error("can't decode apiKey: {}", e.getMessage());
		}
		return null;
	}

	/**
	 * If encoding fails, the previous apiKey entry is left as it was and only an error is logged.
	 */
	public void setApiKey(String apiKey) {
		try {
		String encoded = encoder.encode(apiKey);
		prop.setProperty("apiKey", encoded);
		} catch (GeneralSecurityException e) {
			logger.error("can't encode apiKey: {}", e.getMessage());
		}
	}

	/**
	 * Follows the same decoding rules as getApiKey.
	 */
	public String getLoxoneAccess() {
		String encoded = prop.getProperty("loxoneAccess");
		try {
			if(encoded == null) return null;
			return encoder.decodeBase64Aes(encoded);
		} catch (GeneralSecurityException e) {
			logger.error("can't decode loxoneAccess: {}", e.getMessage());
		}
		return null;
	}

	public void setLoxoneAccess(String access) {
		try {
		String encoded = encoder.encode(access);
		prop.setProperty("loxoneAccess", encoded);
		} catch (GeneralSecurityException e) {
			logger.error("can't encode loxoneAccess: {}", e.getMessage());
		}
	}

	
	@Override
	public String getEnvironment() {
		// When absent, the superclass environment is copied into prop so that a later store saves
		// it.
		String result = prop.getProperty("environment");
		if(result == null) {
			result = super.getEnvironment();
			setEnvironment(result);
		}
		return result;
	}
	
	@Override 
	public void setEnvironment(String env) {
		super.setEnvironment(env);
		prop.setProperty("environment",env);
	}

	public MeterType getMeterType() {
		// The prop null check covers calls made before init creates it. A stored name that matches
		// no constant makes MeterType.valueOf throw IllegalArgumentException.
		if (prop == null || prop.getProperty("meterType") == null)
			return MeterType.none;
		return MeterType.valueOf(prop.getProperty("meterType"));
	}

	public void setMeterType(MeterType type) {
		// Stores name(), which valueOf in getMeterType reads back.
		prop.setProperty("meterType", type.name());
	}
	
	public long getSamplesPerMinute() {
		return samplesPerMinute;
	}
	
	@Override 
	public long getMeterId() {
		String s = prop.getProperty("meterId");
		// A missing or empty value gives -1; any other non-numeric text throws
		// NumberFormatException.
		return (s == null || s.length() == 0) ? -1 : Long.parseLong(s);
	}
	
	public void setMeterId(long meterId) {
		prop.setProperty("meterId", Long.toString( meterId));
	}
	
	@Override
	public String getMqttUrl()  {
		// Rebuilt from the getters on each call. An absent user, password or broker appears as
		// "null", an absent port appears as -1, and the port is the shifted value from
		// getMqttPort.
		return "mqtt://" + getMqttUser() + ":" + getMqttPassword() + "@" + getMqttBroker() + ":" + getMqttPort();
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getProductName() {
		return getMeterType().toString();
	}
}
