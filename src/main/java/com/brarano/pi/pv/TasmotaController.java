package com.brarano.pi.pv;

import com.google.gson.Gson;
import com.brarano.base.event.PowerSingleEvent;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.spring.IWaMqttClient;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.pi.WaPiMqttClientInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Takes Tasmota MQTT messages from the local broker and passes them to the TasmotaRelay registered
 * for the topic. Power events go to the host broker, and commands go back through the local
 * broker.
 */
public class TasmotaController implements MqttCallback {
	private static final WaLogger logger = new WaLogger(TasmotaController.class);

	private static TasmotaController singleton = null;

	private TasmotaState state;
	// the last SENSOR message of each switch, by its selector
	private Map<String, TasmotaSensor> sensors = new ConcurrentHashMap<>();
	private long meter;

	private IWaMqttClient mqttHost;

	public static void init(long meterId, IWaMqttClient mqttHost, WaPiMqttClientInterface mqttLocal) {
		singleton = new TasmotaController(meterId, mqttHost, mqttLocal);
	}

	private TasmotaController(long meter, IWaMqttClient mqttHost, WaPiMqttClientInterface mqttLocal) {
		this.meter = meter;
		this.mqttHost = mqttHost;
		this.mqttLocal = mqttLocal;

		singleton = this;
	}

	public static TasmotaController getSingleton() {
		return singleton;
	}

	private WaPiMqttClientInterface mqttLocal;
	private Gson gson = new Gson();

	// messages on topic "stat/" published from tasmota
	private static final String TASMOTA_STAT_TOPIC = "stat/";
	// periodic messages on topic "tele/" published from tasmota
	private static final String TASMOTA_TELE_TOPIC = "tele/";
	// messages on topic "cmnd/" is the main interface to tasmota
	private static final String TASMOTA_CMND_TOPIC = "cmnd/";

	/**
	 * Keyed by switch selector, which must equal the switch part of the topic. A second relay with
	 * the same selector replaces the first.
	 */
	private HashMap<String, TasmotaRelay> switches = new HashMap<>();

	public void registerSwitch(TasmotaRelay switc) {
		logger.info("registerSwitch: {} = {}", switc.getSwitch().getSelector(), switc.toString());
		switches.put(switc.getSwitch().getSelector(), switc);
	}

	// topic formats: "wa_switch_0/stat/STATE" or "stat/wa_switch_0/STATE"

	// called by WaPiWattControllerReader when a msg arrive: perform check!
	public boolean wantToConsume(String topic) {
		// This is a substring test, so any topic containing one of these anywhere is claimed. The
		// reader asks this controller first.
		return topic.contains(TASMOTA_TELE_TOPIC) || topic.contains(TASMOTA_STAT_TOPIC) || topic.contains(TASMOTA_CMND_TOPIC);
	}

	@Override
	public void connectionLost(Throwable cause) {
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		logger.debug("messageArrived {} {}", topic, message);

		// topic = "wa_switch_0/stat/STATE";
		String[] parts = topic.split("/");
		// Both layouts give the same result: "wa_switch_0/stat/STATE" and "stat/wa_switch_0/STATE"
		// both yield switch "wa_switch_0", type "stat" and command "STATE". The topic needs at
		// least two segments.
		String switchMqttTopic = parts[0].startsWith("wa_switch") ? parts[0] : parts[1];
		String messageType = parts[0].startsWith("wa_switch") ? parts[1] : parts[0];
		String command = parts[parts.length - 1];
		String json = message.toString();
		long ts = System.currentTimeMillis();

		// fix switch
		TasmotaRelay switc = switches.get(switchMqttTopic);
		if (switc == null) {
			logger.error("switch with mqttTopic {} not found", switchMqttTopic);
		} else {
			// The layout seen on receipt is stored on the relay so that commands are sent back in
			// the same layout.
			switc.setWaSwitchFirst(parts[0].startsWith("wa_switch"));
		}

		switch (command) {
		case "POWER":
			// Our own POWER commands on the cmnd topic are ignored; only reported POWER states
			// set the real state and send an event.
			if (switc != null && !messageType.equals("cmnd")) {
				switc.setRealState(ts, json.equals("ON"));
				sendEvent(ts, switc);
			}
			break;
		case "STATE":
			// sendEvent takes voltage and reactive power from the last SENSOR message of this
			// switch, and uses null before the first one.
			state = gson.fromJson(json, TasmotaState.class);
			if (switc != null) {
				// Any value other than exactly "ON" counts as off. A device with several relays
				// reports the first one, which POWER commands switch, as POWER1.
				switc.setRealState(ts, "ON".equals(state.POWER != null ? state.POWER : state.POWER1));
				sendEvent(ts, switc);
			}
			break;
		case "SENSOR":
			TasmotaSensor sensor = gson.fromJson(json, TasmotaSensor.class);
			sensors.put(switchMqttTopic, sensor);
			if (switc != null) {
				switc.getDeviceTwin().setTwinWatt(Float.valueOf(sensor.ENERGY.Power));
				switc.setPowerUsageWatt(ts, sensor.ENERGY.Power);
				sendEvent(ts, switc);
			}
			break;
		}
	}

	private void sendEvent(long ts, TasmotaRelay switc) {
		TasmotaSensor sensor = sensors.get(switc.getSwitch().getSelector());
		Float volt = sensor == null ? null : Float.valueOf(sensor.ENERGY.Voltage);
		Float var = sensor == null ? null : Float.valueOf(sensor.ENERGY.ReactivePower);
		PowerSingleEvent pwrs = new PowerSingleEvent(ts, meter, switc.getSwitch().getSwitch(), switc.getRelayNr(), switc.getDeviceTwin().getTwinWatt(), var, volt,
				switc.getDeviceTwin().getTwinTemp(),
				switc.getStateString(),
				null,
				MeterCategory.Usage);

		mqttHost.send(WaMqttClient.Topic.POWER, pwrs);
		logger.info("event sent {}", pwrs.toString());
	}

	private void sendCommand(TasmotaRelay switc, String command, String payload) {
		// topic = switch.getSelector() + "/cmnd/" + command
		// or topic = "cmnd/" + switch.getSelector() + "/" + command
		String topic = (switc.isWaSwitchFirst() ? switc.getSwitch().getSelector() + "/cmnd/" : "cmnd/" + switc.getSwitch().getSelector() + "/") + command;

		logger.info("sendCommand: {} {}", topic, payload);
		mqttLocal.send(topic, payload);
	}

	public void setSwitchState(TasmotaRelay switc, boolean state) {
		sendCommand(switc, "POWER", state ? "ON" : "OFF");
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	private class TasmotaState {
		public String POWER;
		public String POWER1;
	}

	private class TasmotaSensor {
		public TasmotaEnergy ENERGY;
	}

	private class TasmotaEnergy {
		public int Power;
		public int ReactivePower;
		public int Voltage;
	}

}
