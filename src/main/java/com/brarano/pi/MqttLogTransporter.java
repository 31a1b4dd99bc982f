/*
 * Sends log entries from WaLogger over MQTT to the DIAG topic as LogEvent objects, stamped with
 * the current time and this meter's number. init installs a new instance as WaLogger's
 * transporter, and close removes it. A per-thread flag drops entries logged while a send is
 * already in progress on the same thread.
 */
package com.brarano.pi;

import com.brarano.base.event.LogEvent;
import com.brarano.base.spring.LogTransporter;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;

import org.slf4j.event.Level;
import org.slf4j.helpers.MessageFormatter;

public class MqttLogTransporter implements LogTransporter {

	private long meter;
	private WaMqttClient mqttClient;
	
	
	public static void init(long meter, WaMqttClient mqttClient) {
		MqttLogTransporter instance = new MqttLogTransporter(meter, mqttClient);
		WaLogger.setTransporter(instance);
	}
	
	public MqttLogTransporter(long meter, WaMqttClient mqttClient) {
		this.meter = meter;
		this.mqttClient = mqttClient;
	}
	
	public static void close() {
		WaLogger.setTransporter(null);
	}	
	
	
	/**
	 * Recursion guard, per thread: if sending over MQTT logs through WaLogger, that nested entry is
	 * dropped instead of being sent again; entries of other threads still go out.
	 */
	final ThreadLocal<Boolean> sending = ThreadLocal.withInitial(() -> false);
	
	private void send(Level level, String message) {
	        
	    // DEBUG and INFO are dropped, so only WARN, ERROR and TRACE reach MQTT.
	    if (sending.get() || level.equals(Level.DEBUG) || level.equals(Level.INFO)) {
	        return;
	    }
	    
		long ts = System.currentTimeMillis();
		LogEvent event = new LogEvent(ts, meter, level.name(), message);
		
		sending.set(true);
		mqttClient.send(WaMqttClient.Topic.DIAG, event);
		sending.set(false);
	}

	
	@Override
	public void log(Level level, String message) {
		send(level, message);
	}

	@Override
	public void log(Level level, String message, Object[] objects) {
		// Placeholders are filled before the level filter runs; for example, x={} with 5 becomes
		// x=5.
		String m = MessageFormatter.arrayFormat(message, objects).getMessage();
		send(level, m);		
	}

	@Override
	public void log(Level level, String message, Object arg) {
		String m = MessageFormatter.format(message, arg).getMessage();
		send(level, m);		
	}
	
}
