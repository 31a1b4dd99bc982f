/*
 * Wraps the shared MQTT client under the name SmartPiReader and adds a one-argument subscribe that
 * passes null as the second argument.
 */
package com.brarano.pi;

import com.brarano.base.spring.WaMqttClient;

public class WaPiMqttClient extends WaMqttClient implements WaPiMqttClientInterface {
	
	public WaPiMqttClient(String mqttReaderUrl) {
		super("SmartPiReader", mqttReaderUrl, true, false);
	}
	
	@Override
	public void subscribe(String topic) {
		super.subscribe(topic, null);
	}
	
}
