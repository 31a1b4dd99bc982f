/*
 * Publishes three-phase power readings from a SmartPi meter as PowerThreePhaseEvent messages
 * through mqttSender. Without an MQTT reader it polls the meter's HTTP metrics page; with one it
 * collects per-phase values from SmartPi/ topics until a topic ending in "t" triggers a send. For
 * Grid meters it also listens for production and storage events, caches them in solarProduction,
 * and adds the cached per-phase watts to each measured phase. MQTT topics outside SmartPi/ go to
 * the first of the Tasmota, Shelly, Evcc or IWattMeter singletons that accepts them, and
 * startReading must run before any MQTT data arrives.
 */
package com.brarano.pi;

import com.brarano.base.event.Event;
import com.brarano.base.event.EventListener;
import com.brarano.base.event.PowerEvent;
import com.brarano.base.event.PowerThreePhaseEvent;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.persistence.definition.IMeter;
import com.brarano.base.persistence.definition.IPowerEvent;
import com.brarano.base.spring.TimeStamp;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.base.util.WaFatalExceptionHandler;
import com.brarano.base.util.WseRuntimeException;
import com.brarano.pi.pv.EvccController;
import com.brarano.pi.pv.IWattMeterMqttReader;
import com.brarano.pi.pv.ProductionCache;
import com.brarano.pi.pv.ShellyController;
import com.brarano.pi.pv.TasmotaController;

import java.io.IOException;
import java.util.Scanner;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class WaPiSmartPiReader implements IMeterTopology, MqttCallback, EventListener {
	public static final WaLogger logger = new WaLogger(WaPiSmartPiReader.class);
	public static final String SMARTPI_TOPIC = "SmartPi/";
	private HttpClient httpClient;
	private String host;
	private WaMqttClient mqttSender;
	private WaPiMqttClientInterface mqttReader;
	private IMeter meter;
	private MeterCategory category;
	private ProductionCache solarProduction = new ProductionCache();
	private WaFatalExceptionHandler handler;

	private final static float SMARTPI_POWER_CORRECTION_FACTOR = 0.019413F;

	public WaPiSmartPiReader(String host, int port, IMeter meter, WaMqttClient mqttSender,
			WaPiMqttClientInterface waPiMqttClient, WaFatalExceptionHandler handler, MeterCategory category) {
		this.handler = handler;
		this.category = category;

		// A host such as "pi.local:8080" is split into host "pi.local" and port 8080; a host
		// without a colon is kept as given.
		if (StringUtils.contains(host, ":")) {
			int pos = host.indexOf(":");
			port = Integer.valueOf(host.substring(pos + 1));
			host = host.substring(0, pos);
		}
		this.host = host;
		this.meter = meter;
		this.httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
		this.mqttSender = mqttSender;
		// Leaving mqttReader null selects HTTP polling in readPowerAndSendValue and makes
		// startReading do nothing.
		if (waPiMqttClient != null) {
			this.mqttReader = waPiMqttClient;
		}
		// Only Grid meters subscribe to events, so solarProduction receives data only for them.
		if (addProductionToConsumption()) {
			mqttSender.addEventListener(this);
			logger.warn("config: MeterCategory.Grid ");
		}
	}

	private boolean addProductionToConsumption() {
		return meter.getCategory().equals(MeterCategory.Grid);
	}

	/**
	 * Subscribing to "#" delivers every topic, both SmartPi and other devices, to messageArrived.
	 */
	public void startReading() {
		if (mqttReader != null) {
			mqttReader.setCallbackAndConnect(this);
			mqttReader.subscribe("#");
		}

	}

	public void stopReading() {
	}

	/**
	 * Only PW3P and PWRS events are cast to IPowerEvent; any other cid returns false without a
	 * cast.
	 */
	private boolean isProductionOrStorage(Event event) {
		if (event.getCid().equals("PW3P") || event.getCid().equals("PWRS")) {
			return ((IPowerEvent) event).isProductionOrStorage();
		} else {
			return false;
		}
	}

	@Override
	public void eventArrived(Event event) {
		if (isProductionOrStorage(event)) {
			solarProduction.putEvent((IPowerEvent) event);
		}
	}

	/**
	 * Reads the metrics page on port 9246 and sends one event per call, returning a text summary
	 * of the phases found; in MQTT mode it returns null and sends nothing.
	 */
	public String readPowerAndSendValue() throws IOException {
		if (this.mqttReader != null) {
			// reading by mqtt
			return null;
		}
		Scanner scanner = null;
		String result = "M=" + meter + " ";
		try {
			HttpMethod httpGet = new GetMethod("http://" + host + ":9246/metrics");
			httpClient.executeMethod(httpGet);

			scanner = new Scanner(httpGet.getResponseBodyAsStream());
			scanner.useDelimiter("\n");

			long ts = System.currentTimeMillis();
			PowerThreePhaseEvent power = new PowerThreePhaseEvent("PW3P");

			power.setTs(ts);
			power.setMeter(meter.getMeter());
			while (scanner.hasNext()) {
				String line = scanner.next();
				// phase: (substr 28 29)
				// watt: (substr 31)
				if (line.startsWith("smartpi_active_watts")) {
					// The phase letter and value start at fixed offsets, so a line with a
					// different prefix length would be misparsed or throw.
					String phaseStr = line.substring(28, 29);
					String s = line.substring(31, line.length());
					float watt = Float.parseFloat(s);

					switch (phaseStr) {
					case "A":
						if (addProductionToConsumption() && solarProduction != null) {
							watt += solarProduction.getWattP1();
						}
						power.setP1(watt);
						result += TimeStamp.toStringTime(power.getTs()) + " ";
						result += "P1=" + watt + " W ";
						break;
					case "B":
						if (addProductionToConsumption() && solarProduction != null) {
							watt += solarProduction.getWattP2();
						}
						power.setP2(watt);
						result += "P2=" + watt + " W ";
						break;
					// Phase C and any other letter are stored as phase 3.
					default:
						if (addProductionToConsumption() && solarProduction != null) {
							watt += solarProduction.getWattP3();
						}
						power.setP3(watt);
						result += "P3=" + watt + " W ";
						break;
					}
				}

				// VAR A/B/C (substr 40 41)
				// VAR: (substr 43)
				if (line.startsWith("smartpi_reactive_power_volt_amps")) {
					String phaseStr = line.substring(40, 41);
					String s = line.substring(43, line.length());
					float watt = Float.parseFloat(s);
					// Only reactive values are scaled by the correction factor; active watts are
					// used as read apart from the production offset.
					watt *= SMARTPI_POWER_CORRECTION_FACTOR;
					switch (phaseStr) {
					case "A":
						power.setVar1(watt);
						result += "P1=" + watt + " VAR ";
						break;
					case "B":
						power.setVar2(watt);
						result += "P2=" + watt + " VAR ";
						break;
					default:
						power.setVar3(watt);
						result += "P3=" + watt + " VAR ";
						break;
					}
				}
			}
			// The event is sent once after all lines are read, even if no smartpi lines matched.
			String topic = mqttSender.send(WaMqttClient.Topic.POWER, power);
			logger.info(topic + ": " + power.toString());
		} catch (Exception e) {
			// Any failure, including a parse error on one line, closes the scanner and aborts the
			// whole poll as an unchecked exception.
			if (scanner != null) {
				scanner.close();
			}
			throw new RuntimeException(e);
		}
		scanner.close();

		return result;
	}

	/**
	 * MQTT-mode state: count tallies per-phase values received since the last send, and each array
	 * holds the latest value for phases 1 to 3 at indexes 0 to 2.
	 */
	private long totalCounter = 0;
	private int count = 0;
	private double[] i = { 0, 0, 0 };
	private double[] v = { 0, 0, 0 };
	private double[] va = { 0, 0, 0 };
	private double[] p = { 0, 0, 0 };
	private double[] cos = { 0, 0, 0 };

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		try {
			logger.debug("message arrived {} {}", topic, message);
			// Smart-PI
			if (topic.startsWith(SMARTPI_TOPIC)) {
				processSmartPiMessage(topic, message);
			} else if (TasmotaController.getSingleton() != null
					&& TasmotaController.getSingleton().wantToConsume(topic)) {
				TasmotaController.getSingleton().messageArrived(topic, message);
			} else if (ShellyController.getSingleton() != null && ShellyController.getSingleton().wantToConsume(topic)) {
				ShellyController.getSingleton().messageArrived(topic, message);
			} else if (EvccController.getSingleton() != null && EvccController.getSingleton().wantToConsume(topic)) {
				EvccController.getSingleton().messageArrived(topic, message);
			} else if (IWattMeterMqttReader.getSingleton() != null
					&& IWattMeterMqttReader.getSingleton().wantToConsume(topic, message)) {
				IWattMeterMqttReader.getSingleton().messageArrived(topic, message);
			} else {
				logger.warn("message ignored {} {}", topic, message);
			}

		} catch (WseRuntimeException e) {
			logger.error("cant send: " + e.getMessage());
			if (handler != null) {
				handler.notify(e);
			}
		} catch (Exception e) {
			logger.error("Error in topic: " + topic + " message: " + message.toString());
			logger.error("Error while parsing: " + e.toString());
			e.printStackTrace();
		}
	}

	private void processSmartPiMessage(String topic, MqttMessage message) {
		// For "SmartPi/P2" this gives value "P" and phaseStr "2"; for "SmartPi/EcTot" it gives
		// "EcTo" and "t".
		String value = topic.substring(SMARTPI_TOPIC.length(), topic.length() - 1);
		String phaseStr = topic.substring(topic.length() - 1);

		switch (phaseStr) {
		case "1":
		case "2":
		case "3":
			// Phase "1" to "3" becomes array index 0 to 2.
			int phase = Integer.parseInt(phaseStr) - 1;
			switch (value) {
			case "I":
				this.i[phase] = Double.parseDouble(message.toString());
				count++;
				break;
			case "V":
				this.v[phase] = Double.parseDouble(message.toString());
				count++;
				break;
			case "P":
				float watt = Float.parseFloat(message.toString());

				// As in HTTP mode, the cached production of the matching phase is added before
				// storing.
				if (addProductionToConsumption() && solarProduction != null) {
					if (phaseStr.equals("1")) {
						watt += solarProduction.getWattP1();
					} else if (phaseStr.equals("2")) {
						watt += solarProduction.getWattP2();
					} else {
						watt += solarProduction.getWattP3();
					}
				}
				this.p[phase] = watt;
				count++;
				break;
			case "COS":
				this.cos[phase] = Double.parseDouble(message.toString());
				count++;
				break;
			}
			break;
		case "t":
			// Four quantities on three phases make 12, but count does not track which values
			// arrived, so repeated messages for one quantity also count.
			if (count >= 12) {
				long ts = System.currentTimeMillis();

				// Apparent power comes from p and cos; reactive power is derived from p, v, i and
				// cos per phase.
				this.va[0] = PowerEvent.computeVA(this.p[0], this.cos[0]);
				this.va[1] = PowerEvent.computeVA(this.p[1], this.cos[1]);
				this.va[2] = PowerEvent.computeVA(this.p[2], this.cos[2]);
				PowerThreePhaseEvent power = new PowerThreePhaseEvent(ts, meter.getMeter(), (float) this.p[0],
						(float) this.p[1], (float) this.p[2],
						(float) PowerEvent.computeReactivePower(this.p[0], this.v[0], this.i[0], this.cos[0]),
						(float) PowerEvent.computeReactivePower(this.p[1], this.v[1], this.i[1], this.cos[1]),
						(float) PowerEvent.computeReactivePower(this.p[2], this.v[2], this.i[2], this.cos[2]),
						(float) this.va[0], (float) this.va[1], (float) this.va[2], (float) this.cos[0],
						(float) this.cos[1], (float) this.cos[2], (float) this.v[0], (float) this.v[1], (float) this.v[2],
						(float) this.i[0], (float) this.i[1], (float) this.i[2], category);

				mqttSender.send(WaMqttClient.Topic.POWER, power);
				// count resets only after a send; below 12 it keeps accumulating into the next
				// cycle, and the arrays keep their old values across cycles.
				count = 0;
				logger.debug("event sent {}", power.toString());
				totalCounter++;
				// Every eighth sent event is also logged at info level.
				if (totalCounter % 8 == 0) {
					logger.info("sent {}", power.toString());
				}
			} else {
				// The EcTo and EpTo topics also end in "t", so the warning is suppressed for them.
				if (!value.equals("EcTo") && !value.equals("EpTo")) {
					logger.warn("count {} to low to send", count);
				}
			}
			break;
		}
	}

	@Override
	public void connectionLost(Throwable e) {
		logger.warn("connectionLost: " + e.getMessage());
		// mqttReader is set only in MQTT mode, which is the only mode that registers this
		// callback.
		mqttReader.reconnect();
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		logger.debug("deliveryComplete");
	}
}
