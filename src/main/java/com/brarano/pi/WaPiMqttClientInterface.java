/*
 * Operations callers need from an MQTT client: connect with a callback, subscribe, send, reconnect
 * and close.
 */
package com.brarano.pi;

import org.eclipse.paho.client.mqttv3.MqttCallback;

public interface WaPiMqttClientInterface {

	void setCallbackAndConnect(MqttCallback callback);

	void subscribe(String topic);

	void close();

	void reconnect();

	String send(String topic, String msgJson);

}
