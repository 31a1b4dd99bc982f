/*
 * Handles Shelly relays over MQTT. Relays register under "<switch selector>-<relay nr>", and
 * messageArrived parses "shellies/..." topics from the local broker to update relay state, power
 * and temperature. Only power updates are forwarded as a PowerSingleEvent to the host MQTT client.
 * setSwitchState publishes on/off commands back to the local broker. init must run before any
 * ShellyRelay is constructed, since the relay constructor calls getSingleton().
 */
package com.brarano.pi.pv;

import com.brarano.base.event.PowerSingleEvent;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.pi.WaPiMqttClientInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ShellyController implements MqttCallback {

    private static final WaLogger logger = new WaLogger(ShellyController.class);
    public final static String SWITCH_RELAY_SEPARATOR = "-";
    private static ShellyController singleton = null;
    private long meter;
    private WaMqttClient mqttHost;
    private WaPiMqttClientInterface mqttLocal;
    private static final String SHELLIES_TOPIC = "shellies/";

    /**
     * Keyed by getRelaySelector(), for example "abc-0".
     */
    private Map<String,ShellyRelay> switches = new ConcurrentHashMap<>();

    public static void init (long meterId, WaMqttClient mqttHost, WaPiMqttClientInterface mqttLocal) {
        singleton = new ShellyController(meterId, mqttHost, mqttLocal);
    }

    private ShellyController(long meter, WaMqttClient mqttHost, WaPiMqttClientInterface mqttLocal) {
        this.meter = meter;
        this.mqttHost = mqttHost;
        this.mqttLocal = mqttLocal;
        singleton = this;
    }

    public static ShellyController getSingleton() {
        return singleton;
    }

    public void registerSwitch(ShellyRelay switc) {
        logger.info("registerSwitch: {} = {}", switc.getRelaySelector(), switc.toString());
        switches.put(switc.getRelaySelector(), switc);
    }

    /**
     * Matches "shellies/" anywhere in the topic, not only at its start.
     */
    public boolean wantToConsume (String topic) {
        return topic.contains(SHELLIES_TOPIC);
    }

    // shellies/<id>/relay/0/power 0.00
    // shellies/<id>/relay/0   on
    // shellies/<id>/temperature 77.73
    // shellies/<id>/relay/0/command on
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        logger.debug("messageArrived {} {}", topic, message);
        String[] parts = topic.split("/");
        String shellyId = parts[1];
        // A topic "shellies/<id>/relay/<n>" is a relay state. Any other
        // topic is typed by its upper-cased last segment, e.g. "power" becomes "POWER".
        String messageType = getMessageType(parts);
        String messageString = message.toString();
        long ts = System.currentTimeMillis();

        // Device-level topics such as "shellies/<id>/temperature" have no relay segment and are
        // applied to relay 0 of that device.
        String relayId = parts.length > 3 ? parts[3] : "0";
        ShellyRelay relay = switches.get(shellyId + SWITCH_RELAY_SEPARATOR + relayId);
            // Only topics with more than two segments log a missing relay, and processing
            // continues with a null relay.
            if (relay == null && parts.length > 2) {
                logger.error("switch with mqttTopic {} not found", shellyId);
            }

        switch (messageType) {
            case "RELAY_STATE":
                if (relay != null) {
                    // Only the exact payload "on" counts as on. Any other payload sets the state
                    // to off.
                    relay.setRealState(ts, messageString.equals("on"));
                }
                break;
            case "POWER":
                if (relay != null) {
                    // A payload that is not a number throws NumberFormatException out of
                    // messageArrived.
                    Float watt = Float.valueOf(messageString);
                    relay.getDeviceTwin().setTwinWatt(watt);
                    relay.setPowerUsageWatt(ts, watt);
                    sendEvent (ts, relay);
                }
                break;
            case "TEMPERATURE":
                // The reported temperature is skipped when the device twin computes its own
                // temperature.
                if (relay != null && !relay.getDeviceTwin().computedTemperature()) {
                    float temperature = Float.valueOf(messageString);
                    relay.getDeviceTwin().setTwinTemp(temperature);
                }
                break;
            // Known but unused types are dropped silently. Any other type, such as COMMAND from
            // ".../relay/0/command", falls through to the log below.
            case "TEMPERATURE_STATUS":
            case "OVERTEMPERATURE":
            case "TEMPERATURE_F":
            case "ENERGY":
                break;
            default:
                logger.info("message ignored {} {}", topic, message);
        }

    }

    private void sendEvent (long ts, ShellyRelay relay) {
        PowerSingleEvent pwrs = new PowerSingleEvent(ts, meter,
                relay.getSwitch().getSwitch().longValue(), relay.getRelayNr(),
                relay.getDeviceTwin().getTwinWatt(), null, null,
                relay.getDeviceTwin().getTwinTemp(), relay.getStateString(),
                null, MeterCategory.Usage);
        mqttHost.send(WaMqttClient.Topic.POWER, pwrs);
        logger.info("event sent {}", pwrs.toString());
    }

    private String getMessageType (String[] parts) {
        // Only exactly four segments count as a relay state. "shellies/<id>/relay/0/power" has
        // five segments, so it becomes POWER.
        if (parts.length == 4 && parts[2].equals("relay")) {
            return "RELAY_STATE";
        } else {
            return parts[parts.length - 1].toUpperCase();
        }
    }


    /**
     * No action is taken on delivery completion or on connection loss.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    public void setSwitchState(ShellyRelay switc, boolean state) {
        // Publishes "on" or "off" to "shellies/<selector>/relay/<n>/command". The same selector
        // forms the id part of the incoming topics.
        String relaySelector = "/relay/" + switc.relay.getRelay();
        String topic = SHELLIES_TOPIC + switc.getSwitch().getSelector() + relaySelector + "/command";
        String payload = state ? "on" : "off";
        logger.info("sendCommand: {} {}", topic, payload);
        mqttLocal.send(topic, payload);
    }

}
