/*
 * Declares an MQTT client: connecting with a Paho callback, registering event listeners and topic
 * subscribers, sending strings or events to topics, and closing.
 */
package com.brarano.base.spring;

import com.brarano.base.event.Event;
import com.brarano.base.event.EventListener;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface IWaMqttClient {
	/**
	 * Sets the callback and connects the client
	 */
	void setCallbackAndConnect(MqttCallback callback);
	
	void addEventListener(EventListener eventListener);
	void subscribe(String topic, WaMqttClient.Subscriber subscriber);
	void close();
	
	String send(String topic, String msg);
	String send(WaMqttClient.Topic topic, Event event);
	
	/**
	 * Takes the same parameters as MqttCallback.messageArrived: the topic and the received
	 * message.
	 */
	void messageArrived(String s, MqttMessage mqttMessage);
}
