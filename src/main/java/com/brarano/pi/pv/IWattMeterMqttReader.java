/*
 * Acts as an MQTT callback for iWattMeter messages. Each payload is parsed as JSON into a map, and
 * EventFactory turns that map into an Event. Three-phase power events get the configured meter id
 * and category and are republished through WaMqttClient on its POWER topic; other events are only
 * logged. One shared instance is used; init supplies the meter and sender, and power events are
 * forwarded only after init.
 */
package com.brarano.pi.pv;

import com.brarano.base.event.Event;
import com.brarano.base.event.EventFactory;
import com.brarano.base.event.PowerThreePhaseEvent;
import com.brarano.base.persistence.definition.IMeter;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class IWattMeterMqttReader implements MqttCallback {

  private static final WaLogger logger = new WaLogger(IWattMeterMqttReader.class);

  private IMeter meter;
  private WaMqttClient mqttSender;

  /**
   * Counts forwarded PW3P messages so that only every 15th one is logged at info level.
   */
  private long counter = 0;

  private static final String IWATTMETER_TOPIC_POWER = "P/";
  private static final String IWATTMETER_MESSAGE_POWER = "\"cid\":\"PW3P\"";

  private static final String IWATTMETER_TOPIC_DIAG = "D/";
  private static final String IWATTMETER_MESSAGE_DIAG = "\"cid\":\"DIAG";


  /* Enable Lazy loading */
  private IWattMeterMqttReader() {
  }

  /**
   * Holder idiom: the JVM creates INSTANCE on the first getInstance call, exactly once and under
   * class-initialization locking.
   */
  private static class SingletonHelper {
    private static final IWattMeterMqttReader INSTANCE = new IWattMeterMqttReader();
  }

  public static IWattMeterMqttReader getInstance() {
    return IWattMeterMqttReader.SingletonHelper.INSTANCE;
  }

  public static IWattMeterMqttReader getSingleton() {
    return getInstance();
  }

  private IWattMeterMqttReader(IMeter meter, WaMqttClient sender) {
    this.meter = meter;
    this.mqttSender = sender;
  }

  /**
   * Replaces meter and sender on the shared instance; before this call mqttSender is null, so
   * power events are parsed but not forwarded.
   */
  public static IWattMeterMqttReader init(IMeter meter, WaMqttClient sender) {
    IWattMeterMqttReader instance = getInstance();
    instance.meter = meter;
    instance.mqttSender = sender;
    return instance;
  }

  public void stopReading() {
  }


  public boolean wantToConsume(String topic, MqttMessage message) {
    String payload = message.toString();
    // Requires both the topic prefix and the exact space-free substring; for example, topic "P/x"
    // with a payload containing "cid":"PW3P" matches. The DIAG test accepts any cid starting with
    // DIAG, such as DIAG0.
    return (topic.startsWith(IWATTMETER_TOPIC_POWER) && payload.contains(IWATTMETER_MESSAGE_POWER))
            || (topic.startsWith(IWATTMETER_TOPIC_DIAG) && payload.contains(IWATTMETER_MESSAGE_DIAG));
  }

  private static final ObjectMapper mapper = new ObjectMapper();

  @Override
  public void messageArrived(String topic, MqttMessage message) throws Exception {
    try {
      logger.debug("received {} {}", topic, message);
      String json = message.toString();
      // parse json structure into Event object
      Map<String, Object> map = mapper.readValue(json, new TypeReference<Map<String, Object>>() {
      });
      // EventFactory chooses the Event type from the parsed map; a null result is skipped without
      // logging.
      Event event = EventFactory.createEvent(map);
      if (event != null) {
        switch (event.getCid()) {
          case "PW3P": {
            PowerThreePhaseEvent pw3p = (PowerThreePhaseEvent) event;
            if (mqttSender != null) {
              // Meter id and category from the configured IMeter are set on the event before it is
              // published.
              pw3p.setMeter(meter.getMeter());
              pw3p.setCategory(meter.getCategory());
              String sendTopic = mqttSender.send(WaMqttClient.Topic.POWER, pw3p);
              counter++;
              // With the counter at 15, 30, 45 and so on, the sent topic and event are logged at
              // info level.
              if (counter % 15 == 0) {
                logger.info(sendTopic + ": " + pw3p.toString());
              }
            }
            break;
          }
          // other events, e.g. DIAG, are only logged
          default:
            logger.debug("ignored: {}", event.toString());
        }
      }
    } catch (Exception e) {
      // Parse and send errors are caught and logged here, so they do not propagate out of the MQTT
      // callback.
      e.printStackTrace();
      logger.error("Error in topic: " + topic + " message: " + message.toString());
      logger.error("Error while parsing: " + e.toString());
    }
  }

  @Override
  public void connectionLost(Throwable cause) {
    // Only logs the cause; no reconnect is attempted here.
    logger.error("Connection lost, cause: " + cause.getMessage());
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken token) {

  }
}
