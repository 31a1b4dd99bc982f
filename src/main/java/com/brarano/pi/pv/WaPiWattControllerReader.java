/*
 * Receives every message from the local MQTT broker and hands each to the first controller whose
 * wantToConsume accepts it: Tasmota, then Shelly, Evcc and the iWatt MQTT reader. It also drives
 * the serial iWatt meter reader. For a grid meter it listens to events sent through mqttSender and
 * passes production or storage power events to that reader. startReading subscribes and starts the
 * reader thread. stopReading discards the reader instance, so later calls skip it.
 */
package com.brarano.pi.pv;

import com.brarano.base.event.Event;
import com.brarano.base.event.EventListener;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.persistence.definition.IMeter;
import com.brarano.base.persistence.definition.IPowerEvent;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.base.util.WaFatalExceptionHandler;
import com.brarano.pi.IMeterTopology;
import com.brarano.pi.WaPiMqttClientInterface;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class WaPiWattControllerReader implements IMeterTopology, MqttCallback, EventListener {
	public static final WaLogger logger = new WaLogger(WaPiWattControllerReader.class);

	private WaMqttClient mqttSender;
	private WaPiMqttClientInterface mqttReader;
	private IWattMeterSerialReader iWattMeterSerialReader;

	private IMeter meter;
	private String environment;

	private WaFatalExceptionHandler handler;

	public WaPiWattControllerReader(IMeter meter, String environment, WaMqttClient mqttSender, WaPiMqttClientInterface waPiMqttClient, WaFatalExceptionHandler handler) {
		logger.info("Initializing iWattController reader");

		this.meter = meter;
		this.environment = environment;
		this.mqttSender = mqttSender;

		this.mqttReader = waPiMqttClient;
		// With no local client nothing is connected and no messages arrive here.
		if (mqttReader != null) {
			mqttReader.setCallbackAndConnect(this);
		}

		// Only a Grid meter registers as listener, so eventArrived is reached only for that
		// category.
		if (addProductionToConsumption()) {
			mqttSender.addEventListener(this);
			logger.warn("config: addProductionToConsumption=true");
		}

		// The serial reader singleton gets meter, environment, sender and handler before
		// startReading starts its thread.
		this.iWattMeterSerialReader = IWattMeterSerialReader.getInstance();
		iWattMeterSerialReader.setClientParams(meter, this.environment, this.mqttSender, handler);

	}


	private boolean addProductionToConsumption() {
		return meter.getCategory().equals(MeterCategory.Grid);
	}


	@Override
	public void startReading() {
		// "#" matches every topic, so all broker traffic reaches messageArrived.
		mqttReader.subscribe("#");

		if (this.iWattMeterSerialReader != null) {
			logger.info("iWattMeterReader start reading...");
			iWattMeterSerialReader.setReadPowerData(true);
			iWattMeterSerialReader.setMockMode(IWattMeterDriver.MOCK_MODE_DISABLED);
			// A thread can be started only once; the NEW check keeps a second startReading from
			// starting it again.
			if (iWattMeterSerialReader.getState().equals(Thread.State.NEW)) {
				iWattMeterSerialReader.start();
			}
		}
	}

	@Override
	public void stopReading() {
		if (iWattMeterSerialReader != null) {
			logger.info("iWattMeterReader stop reading...");
			iWattMeterSerialReader.setReadPowerData(false);
			// After this the field is null, so startReading and eventArrived skip the serial
			// reader.
			IWattMeterSerialReader.killInstance();
			iWattMeterSerialReader = null;
		}
	}


	@Override
	public void eventArrived(Event event) {
		// Only "PW3P" and "PWRS" events are cast to IPowerEvent.
		if ((event.getCid().equals("PW3P")) || (event.getCid().equals("PWRS"))) {
			if (((IPowerEvent) event).isProductionOrStorage()) {
				if (iWattMeterSerialReader != null) {
					iWattMeterSerialReader.setSolarProduction((IPowerEvent) event);
				}
			}
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		try {
			// Order matters: Tasmota accepts any topic containing "stat/", "tele/" or "cmnd/", so
			// such topics never reach the later controllers.
			if (TasmotaController.getSingleton() != null && TasmotaController.getSingleton().wantToConsume(topic)) {
				TasmotaController.getSingleton().messageArrived(topic, message);
			} else if (ShellyController.getSingleton() != null && ShellyController.getSingleton().wantToConsume(topic)) {
				ShellyController.getSingleton().messageArrived(topic, message);
			} else if (EvccController.getSingleton() != null && EvccController.getSingleton().wantToConsume(topic)) {
				EvccController.getSingleton().messageArrived(topic, message);
			} else if (IWattMeterMqttReader.getSingleton() != null && IWattMeterMqttReader.getSingleton().wantToConsume(topic, message)) {
				IWattMeterMqttReader.getSingleton().messageArrived(topic, message);
			} else {
				logger.warn("message ignored {} {}", topic, message);
			}
		} catch (Exception e) {
			logger.error("Error in topic: " + topic + " message: " + message.toString());
			logger.error("Error while parsing: " + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void connectionLost(Throwable e) {
		logger.warn("connectionLost: " + e.getMessage());
		// Reconnects through the same client after any connection loss.
		mqttReader.reconnect();
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		logger.debug("deliveryComplete");
	}

}
