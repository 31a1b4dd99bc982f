/*
 * Runs a singleton background thread that polls an iWattMeter driver over serial and publishes
 * what comes back over MQTT. The loop writes 'p' once per quarter second, and the driver's replies
 * arrive as property-change events. Each reply is split into a power part after "P/" and a
 * diagnostic part after "D/". Each JSON object gets a timestamp and meter and environment values
 * filled in, is parsed into an event and sent, with cached solar production added to three-phase
 * readings of Grid meters. Commands go through sendCommand, which attaches its own observer and
 * clears readPowerData; polling stays off until setReadPowerData(true). setClientParams must be
 * called before data arrives, because sending uses meter, environment and the MQTT client
 * directly.
 */
package com.brarano.pi.pv;

import com.google.gson.Gson;
import com.brarano.base.event.Event;
import com.brarano.base.event.EventFactory;
import com.brarano.base.event.PowerThreePhaseEvent;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.persistence.definition.IMeter;
import com.brarano.base.persistence.definition.IPowerEvent;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.base.util.WaFatalExceptionHandler;
import com.brarano.base.util.WseRuntimeException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.type.TypeReference;

public class IWattMeterSerialReader extends Thread implements PropertyChangeListener { 
	
    public static final WaLogger logger = new WaLogger(IWattMeterSerialReader.class);
	public final static String METERID = "METERID";
	public final static String ENVIRONMENT = "ENVIRONMENT";
 	public static final int STATUS_UNKNOWN = -1;
	public static final String STATUS_UNKNOWN_MSG = "error: unknown status";
 	public static final int STATUS_TIMEOUT = -2;
	public static final String STATUS_TIMEOUT_MSG = "error: timeout";
 	public static final int STATUS_OK = 0;
	public static final String STATUS_OK_MSG = "ok";

	private WaMqttClient mqttSender;
	private AtomicBoolean commandTimeout = new AtomicBoolean(false);
	private AtomicBoolean serialCommReady = new AtomicBoolean(true);
	private AtomicBoolean readPowerData = new AtomicBoolean(true);
	private String localIpAddress;
	private StringBuffer stream = null;
	static boolean showBootloader = false;
	public String powerTopic = null;
	public String diagTopic = null;
	public long currentSeconds = 0;
	/**
	 * -1 means nothing has been published yet; sendMqttData reads and advances this value, while
	 * run() keeps a separate local copy for polling.
	 */
	public int lastDataQuarter = -1; // 0,1,2,3 elke 250 millisec
    /**
     * Reused on every processMqttData call and cleared at its start, which is one reason that
     * method is synchronized.
     */
    public final StringBuilder powerJson = new StringBuilder(1024);
	public final StringBuilder diagJson = new StringBuilder(1024);
	
	private IMeter meter;
	private String environment;
	private long totalCounter = 0;
	private ProductionCache solarProduction = new ProductionCache();
    private String error = null;
	private int mockMode = IWattMeterDriver.MOCK_MODE_DISABLED;
	private WaFatalExceptionHandler handler;
	
	
	IWattMeterDriver iWattMeterDriver = null;
	
	private static IWattMeterSerialReader INSTANCE = null;
	
	private IWattMeterSerialReader() {
	}
	
	/**
	 * Created lazily; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized IWattMeterSerialReader getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new IWattMeterSerialReader();
		}
		return INSTANCE;
	}
	
	/**
	 * A later getInstance call builds a fresh reader, which has to be configured with
	 * setClientParams and started again.
	 */
	public static synchronized void killInstance() {
		if (INSTANCE != null) {
			// ends the reader thread and its listening on the driver
			INSTANCE.interrupt();
			if (INSTANCE.iWattMeterDriver != null) {
				INSTANCE.iWattMeterDriver.removePropertyChangeListener(INSTANCE);
			}
			INSTANCE = null;
		}
	}
	
	
	public void setClientParams(IMeter meter, String environment, WaMqttClient waMqttSender, WaFatalExceptionHandler handler) {
		mqttSender = waMqttSender;
		this.meter = meter;
		this.environment = environment;
		this.handler = handler;
	}
	
	
	/**
	 * True only for Grid meters; for those, sendMqttData adds the cached solar watts to each
	 * phase.
	 */
	private boolean addProductionToConsumption() {
		return meter.getCategory().equals(MeterCategory.Grid);
	}

	
    private static final org.codehaus.jackson.map.ObjectMapper mapper = new org.codehaus.jackson.map.ObjectMapper();

	/**
	 * Non-forced sends pass only when the current quarter follows lastDataQuarter in the order
	 * 0,1,2,3 and back to 0. For example, with lastDataQuarter 1 and millis 620 it becomes 2 and
	 * sends, but a second message at 700 is dropped. From 2, a message at millis 800 sends, but
	 * from 1 at millis 800 nothing passes until millis drops below 250 in the next second.
	 * forceSend bypasses the gate.
	 */
	public void sendMqttData(String topic, StringBuilder data, boolean forceSend) {
	    try {
	        StringBuilder ts = new StringBuilder(20);
            long timeMillis = System.currentTimeMillis();
            long millis = timeMillis % 1000;
            currentSeconds = timeMillis/1000;
            boolean sendData = forceSend;
            if (lastDataQuarter != 0 && millis >=0 && millis < 250) {
                lastDataQuarter = 0;
                sendData = true;
            }
            else if (lastDataQuarter == 0 && millis >=250 && millis < 500) {
                lastDataQuarter = 1;
                sendData = true;
            }
            else if (lastDataQuarter == 1 && millis >=500 && millis < 750) {
                lastDataQuarter = 2;
                sendData = true;
            }
            else if (lastDataQuarter == 2 && millis >=750) {
                lastDataQuarter = 3;
                sendData = true;
            }

            if (!sendData) return;

            // The timestamp is seconds followed by the quarter in milliseconds. For second 100,
            // quarter 2 gives 100500 and quarter 1 gives 100250, while quarter 0 or a forced send
            // gives 100000.
            ts.append("\"ts\":").append(Long.toString(currentSeconds))
            .append((lastDataQuarter == 0 || forceSend) ? "000" : lastDataQuarter*250).append(",");
            // The data must contain the literal placeholder "ts":0, and only its first occurrence
            // is replaced. The 7 replaced characters are exactly that placeholder, and the
            // caller's builder is changed in place.
            int pos = data.indexOf("\"ts\":0,");
            data.replace(pos, pos + 7, ts.toString());
            String payload = data.toString();
            // replaceAll treats the placeholders as regular expressions and replaces every
            // occurrence of the literal words METERID and ENVIRONMENT.
            payload = payload.replaceAll(METERID, Long.toString(meter.getMeter()));
            payload = payload.replaceAll(ENVIRONMENT, environment);
            Event event = null;
            float wattP1 = 0F;
            float wattP2 = 0F;
            float wattP3 = 0F;
            float solarWatt = 0F;
            try {
                // Jackson turns the payload into a map and EventFactory builds the event from it.
                // Only events with cid "PW3P" get the meter category and the solar addition.
                Map<String,Object> map = (Map<String,Object>)mapper.readValue(payload, new TypeReference<Map<String,Object>>() {});
                event = EventFactory.createEvent(map);
                if (event != null) {
                    if (event.getCid().equals("PW3P")) {
                        PowerThreePhaseEvent pw3p = (PowerThreePhaseEvent)event;
                        pw3p.setCategory(meter.getCategory());
                        float watt;
                        // The raw phase reading stays in wattP1/2/3 for logging, and for Grid
                        // meters the cached solar watts of the same phase are added. For example,
                        // P1 300 with solar P1 1200 publishes 1500, and solarWatt grows by 1200.
                        watt = wattP1 = pw3p.getP1();
                        if (addProductionToConsumption() && solarProduction!= null ) {
                            watt += solarProduction.getWattP1();
                            solarWatt += solarProduction.getWattP1();
                        }
                        pw3p.setP1(watt);
                        watt = wattP2 = pw3p.getP2();
                        if (addProductionToConsumption() && solarProduction!= null ) {
                            watt += solarProduction.getWattP2();
                            solarWatt += solarProduction.getWattP2();
                        }
                        pw3p.setP2(watt);
                        watt = wattP3 = pw3p.getP3();
                        if (addProductionToConsumption() && solarProduction!= null ) {
                            watt += solarProduction.getWattP3();
                            solarWatt += solarProduction.getWattP3();
                        }
                        pw3p.setP3(watt);
                    }
                    mqttSender.send(topic, event);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                logger.error("can't parse event: {}", e.getMessage());
                mqttSender.send(topic, event);
            }

            totalCounter++;
            // Logs every 8th send for the first 299 sends, then every 240th.
            boolean logEvent = (totalCounter < 300)
                    ? (totalCounter % 8 == 0)
                    : (totalCounter % 240 == 0);
            // log more often during startup
            if (logEvent)
            {
                logger.info("MQTT sent " + topic + " P1=" + wattP1 + " P2=" + wattP2 + " P3=" + wattP3  + " solar="+solarWatt+ " " + event);
            }
        }
        catch (WseRuntimeException e) {
	        logger.error("cant send: " + e.getMessage() );
	        if (handler != null) {
	            handler.notify(e);
            }
        }
	}

	/**
	 * Expects text of the form "P/topic {json}" and/or "D/topic {json}". Each topic is taken once,
	 * from its marker to just before the '{', trimmed and cached for all later calls. A marker
	 * must be followed by '{', and the object ends at the first '}' after the marker. Power data
	 * goes through the quarter gate, while diagnostics are always sent.
	 */
	public synchronized void processMqttData(String jsonData) {
        int posP = jsonData.indexOf("P/");
        int posD = jsonData.indexOf("D/");
        powerJson.setLength(0);
        diagJson.setLength(0);
        
        if (posP >= 0){
            int startPos = jsonData.indexOf('{',posP);
            int endPos = jsonData.indexOf('}',posP);
            if (powerTopic == null) {
                powerTopic = jsonData.substring(posP,startPos-1);
                powerTopic = powerTopic.trim();
            }
            if (startPos >= 0 && endPos > startPos) {
                powerJson.append( jsonData.substring(startPos, endPos+1));
            }
        }
        if (posD >= 0){
            int startPos = jsonData.indexOf('{',posD);
            int endPos = jsonData.indexOf('}',posD);
            if (diagTopic == null) {
                diagTopic = jsonData.substring(posD, startPos - 1);
                diagTopic = diagTopic.trim();
            }
            if (startPos >= 0 && endPos > startPos) {
                diagJson.append( jsonData.substring(startPos, endPos + 1));
                // replace placeHolders with local IP address for diagnostic purposes
                startPos = diagJson.indexOf("IPADDR");
                if (startPos >= 0) {
                    diagJson.replace(startPos, startPos+6, localIpAddress);
                }
            }
        }
        if (powerJson.length() > 0) {
            sendMqttData(powerTopic, powerJson, false);
        }
        if (diagJson.length() > 0) {
            sendMqttData(diagTopic, diagJson, true);   // forced sending
        }
    }
	
    public void setLocalIpAddress() {
        this.localIpAddress = "127.0.0.1";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                // filters out 127.0.0.1 and inactive interfaces
                if (iface.isLoopback() || !iface.isUp())
                    continue;
                for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                    if (addr instanceof Inet4Address) {
                        // where we expect to find it
                        if (iface.getDisplayName().equals("wlan0")) {
                            this.localIpAddress = addr.getHostAddress();
                            return;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            logger.error("Unable to find local IP address", e);
        }
    }
    
	/**
	 * The driver's new value must be a String, or the cast throws.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String jsonData = (String)evt.getNewValue();

		logger.debug("Received serial data: " + jsonData);
		processMqttData(jsonData);
	}

	/**
	 * Order matters: the IP address and driver are set up and this reader is registered as
	 * listener before polling starts. Polling sends 'p' whenever the quarter differs from the last
	 * one polled, without the strict order used by sendMqttData, so a jump from quarter 3 to 1
	 * still polls. Only an interrupt, as from killInstance, ends the loop.
	 */
	@Override
	public void run() {
		setLocalIpAddress();
		totalCounter = 0;
		iWattMeterDriver = IWattMeterDriver.getInstance(mockMode);

	    iWattMeterDriver.addPropertyChangeListener(this);
	    serialCommReady.set(true);

		// This local variable shadows the field, so polling and publishing track their quarters
		// independently.
		int lastDataQuarter = -1;
		try {
			while (true) {
				// alternate between periodic data read...
				if (readPowerData.get()  && serialCommReady.get() ) {
					long timeMillis = System.currentTimeMillis();
					long millis = timeMillis % 1000;
					this.currentSeconds = timeMillis/1000;
					if (lastDataQuarter != 0 && millis < 250) {
						lastDataQuarter = 0;
						iWattMeterDriver.serialWrite('p');
					}
					else if (lastDataQuarter != 1 && millis >=250 && millis < 500) {
						lastDataQuarter = 1;
						iWattMeterDriver.serialWrite('p');
					}
					else if (lastDataQuarter != 2 && millis >=500 && millis < 750) {
						lastDataQuarter = 2;
						iWattMeterDriver.serialWrite('p');
					}
					else if (lastDataQuarter != 3 && millis >=750) {
						lastDataQuarter = 3;
						iWattMeterDriver.serialWrite('p');
					}
				}
                // give cpu time to process
                if (serialCommReady.get()) {
                    // 50 ms gives several checks inside each 250 ms quarter; while the board is
                    // not ready the loop idles in 1 s steps.
                    sleep(50);
                }
                else {
                    // wait until reboot is complete
                    sleep(1000);
                }		    
      	}
		}
		catch(InterruptedException ex) {
			logger.info("Interrupted serial reader");
		}

	}

	// obtaining response from the serial interfaces to commands
	public class CommandResponseObserver implements PropertyChangeListener {
		private String response = null;
		public AtomicBoolean dataReady = new AtomicBoolean(false);

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			response = (String)evt.getNewValue();
			logger.info("Observer received serial data: " + response);
			dataReady.set(true);
		}
		
		public String getResponse() {
			if (dataReady.get())
				return response;
			
			return null;
		}
		
		public void resetResponse() {
			dataReady.set(false);
			response = null;
		}
	}
	
	/**
	 * Makes up to 3 attempts and returns the first reply that is non-blank and that Gson parses to
	 * a non-null value. Blank or null-parsing replies wait 1 s before retrying. Exceptions,
	 * including malformed JSON, retry at once. After 3 failures the last reply is returned, and
	 * null becomes "".
	 */
	public String sendCommand(char command, String data, boolean rebootIWM, boolean setMode) {
		int MAX_RETRY = 3;
		String response = "";
		for (int i=0; i < MAX_RETRY; i++) {
			try {
				response = sendCommandSafe(command, data, rebootIWM, setMode);		

				if (StringUtils.isBlank(response)) {
					Thread.sleep(1000);
					continue;
				} else {
					Gson gson = new Gson();
					Object object = gson.fromJson(response, Object.class);

					if (object == null) {
						Thread.sleep(1000);
						continue;
					}
				}

				break;
			} catch( Exception ex) {
				logger.debug("Retrying command: " + i + " / " + MAX_RETRY);
			}
		}

		if (response == null)
			response = "";
		return response;
	}

	/**
	 * Registers a fresh observer and turns off periodic polling. It then waits up to
	 * MAX_RESET_TIMEOUT seconds for the board, writes the command and gathers reply chunks until
	 * one contains '}'. The observer is always removed in finally, but polling stays off.
	 */
	private String sendCommandSafe(char command, String data, boolean rebootIWM, boolean setMode) {
		// set listener to receive command response
		iWattMeterDriver = IWattMeterDriver.getInstance(mockMode);
		CommandResponseObserver observer = new CommandResponseObserver();
		iWattMeterDriver.addPropertyChangeListener(observer);
		readPowerData.set(false);
		if (stream != null)
			stream.setLength(0);
		logger.info("iWattController PCB command: " + command);
		logger.info("iWattController PCB data: " + data);
		logger.info("iWattController PCB setMode: " + setMode);

		String commandData = null;
		try {
			int counter = 0;
			while (!iWattMeterDriver.isIwmReady() && counter++ < IWattMeterDriver.MAX_RESET_TIMEOUT) {
				logger.info("Waiting for iWattController PCB serial-comm to be ready... (" + counter + "/20)");
				sleep(1000);
			}

			serialCommReady.set(iWattMeterDriver.isIwmReady());

			if (!serialCommReady.get()) {
				// Not caught below, so it reaches sendCommand, which counts it as a failed
				// attempt.
				throw new RuntimeException("iWattController PCB reboot timeout");
			} else {
				logger.info("iWattController PCB serial-comm bus is ready...");
			}


			logger.info("iWattController PCB: Writing command: " + command);
			iWattMeterDriver.serialWrite(command, data, setMode);

			counter = 0;
			int maxCommandTimeout = IWattMeterDriver.MAX_COMMAND_TIMEOUT;
			// Command 'w' waits up to 50 one-second checks; others use MAX_COMMAND_TIMEOUT.
			if (command == 'w') {
				maxCommandTimeout = 50;
			}
			boolean dataComplete = false;
			commandData = "";
			// counter is not reset between chunks, so the timeout covers the whole reply. On
			// timeout, commandTimeout and error are set and the chunks gathered so far are kept.
			while (!dataComplete) {
				while (observer.getResponse() == null && counter++ < maxCommandTimeout) {
					sleep(1000);
				}

				if (observer.getResponse() == null || counter > maxCommandTimeout) {
					error = "iWattController PCB serial command timeout";
					commandTimeout.set(true);
					logger.error(error);
					break;
				}
				
				// check if the received response is complete
				String response = observer.getResponse();
				logger.info("iWattController PCB response: " + commandData);
				commandData += response;
					
				if (response.contains("}")) {
					dataComplete = true;
				} else {
					observer.resetResponse();
				}
			}
			
			logger.debug("commandData before cleanup: " + commandData);
			// Keeps the text from the last '{' before the last '}' up to that '}'. For example,
			// "{"a":1}{"b":2}\n" becomes {"b":2}. A '}' with no '{' before it makes substring
			// throw.
			if (commandData.length()>2) {
				int lastPos = commandData.lastIndexOf('}');
				if (lastPos > 1) {
					int beginPos = commandData.lastIndexOf('{', lastPos-2);
					commandData = commandData.substring(beginPos, lastPos+1);
				}
				logger.debug("commandData after cleanup: " + commandData);
			}
		} catch(IllegalStateException ex) {
			// bury this exception
			error = "Unable to send data to serial port: " + ex.toString();
			logger.error(error, ex);
		} catch(InterruptedException ex) {
			// bury this exception
			error = "Interrupted serial reader: " + ex.toString();
			logger.error(error, ex);
		} finally {
			iWattMeterDriver.removePropertyChangeListener(observer);
		}
		return commandData;
	}

	/**
	 * In mock power-off-on mode it only flags the bootloader and resets the driver's ready state.
	 * Otherwise it reboots the hardware and waits up to MAX_RESET_TIMEOUT seconds. It returns
	 * STATUS_OK or STATUS_TIMEOUT, or STATUS_UNKNOWN if an exception was caught.
	 */
	public int sendPowerOffOn() {
		int status = STATUS_UNKNOWN;
		try {
			iWattMeterDriver = IWattMeterDriver.getInstance(mockMode);
			if (mockMode == IWattMeterDriver.MOCK_MODE_POWER_OFF_ON) {
				showBootloader = true;
				logger.info( "MOCK: iWattMeter reboot finished");
				status = STATUS_OK;
				iWattMeterDriver.resetIwmReady();
				return status;
			}

			iWattMeterDriver.rebootIWattMeterHW();

			int counter = 0;
			while (!iWattMeterDriver.isIwmReady() && counter++ < IWattMeterDriver.MAX_RESET_TIMEOUT) {
				logger.info("Waiting for iWattController PCB serial-comm to be ready... (" + counter + "/20)");
				sleep(1000);
			}
			serialCommReady.set(iWattMeterDriver.isIwmReady());

			if (!serialCommReady.get()) {
				logger.error("iWattController PCB reboot timeout");
				status = STATUS_TIMEOUT;
			} else {
				logger.info("iWattController PCB serial-comm bus is ready...");
				status = STATUS_OK;
			}
		} catch(IllegalStateException ex) {
			// bury this exception
			error = "Unable to send data to serial port: " + ex.toString();
			logger.error(error, ex);
		} catch(InterruptedException ex) {
			// bury this exception
			error = "Interrupted serial reader: " + ex.toString();
			logger.error(error, ex);
		}
		return status;
	}

	/**
	 * Feeds the cache that sendMqttData adds to Grid readings.
	 */
	public void setSolarProduction(IPowerEvent solarProduction) {
	    this.solarProduction.putEvent(solarProduction);
	}

	public boolean getReadPowerData() {
		return readPowerData.get();
	}

	/**
	 * Clears the timeout flag and waits 1 s before changing the flag; an interrupted wait still
	 * applies the new value.
	 */
	public void setReadPowerData(boolean readData) {
		try {
			commandTimeout.set(false);
			sleep(1000);
			if (stream != null)
				stream.setLength(0);
		} catch (InterruptedException ignore) {
			logger.debug("Interrupted thread sleep", ignore);
		}
		readPowerData.set(readData);
	}

	public StringBuffer getStream() {
		return stream;
	}
	
	public String getError() {
		return error == null || error.length() == 0 ? "No error detail available" : error;
	}

	
	public Boolean isCommandTimeout() {
		return commandTimeout.get();
	}
	
	/**
	 * Passed on to an existing driver at once; otherwise it is used when the driver is first
	 * obtained.
	 */
	public void setMockMode(int mockMode) {
	    logger.warn("MOCK: setting mockMode: " + mockMode);
		this.mockMode = mockMode;
		if (this.iWattMeterDriver != null) {
			this.iWattMeterDriver.setMockMode(mockMode);
		}
	}
}
