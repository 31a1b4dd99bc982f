/*
 * Bridges MQTT messages published under "evcc/" topics with the host MQTT client that carries
 * power events. Site messages become solar or battery PowerSingleEvents for the hub's PV and
 * battery meters, and loadpoint messages update the matching registered EvccRelay and send its
 * power. The first arriving message registers this object as an event listener on the host client
 * and starts a thread that publishes the computed grid power to the local client under
 * "wa-pi/grid". Static fields (singleton, battery SoC, latest usage, production cache, fresh-data
 * flag) are shared between the MQTT callback, the event listener and that thread.
 */
package com.brarano.pi.pv;

import com.brarano.base.event.Event;
import com.brarano.base.event.EventListener;
import com.brarano.base.event.PowerSingleEvent;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.persistence.MeterPurpose;
import com.brarano.base.persistence.MeterType;
import com.brarano.base.persistence.definition.IMeter;
import com.brarano.base.persistence.definition.IPowerEvent;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.base.spring.domain.Meter;
import com.brarano.base.spring.pv.WaPiStatus;
import com.brarano.pi.WaPiMeterCache;
import com.brarano.pi.WaPiMqttClientInterface;
import com.brarano.pi.WaPiStatusService;

import java.util.HashMap;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class EvccController implements MqttCallback, EventListener {
    private static final WaLogger logger = new WaLogger(EvccController.class);

    /**
     * Middle part of relay selectors: "evcc/" + "loadpoints/" + number, e.g. "evcc/loadpoints/1",
     * is the key used in switches.
     */
    public static final String LOADPOINTS = "loadpoints/";
    private static EvccController singleton = null;
    /**
     * Id of the hub meter; it is the meter of switch power events and is used to look up the meter
     * purpose in the sender thread.
     */
    private long meter;
    private Meter pvMeter = null;
    private Meter batteryMeter = null;

    private WaMqttClient mqttHost;
    private WaPiMqttClientInterface mqttLocal;
    private AsyncSenderThread senderThread = null;
    private boolean eventListenerRegistered = false;

    public static final String EVCC_TOPIC = "evcc/";
    public static final String WA_PI_TOPIC = "wa-pi/";

    /**
     * Registered relays keyed by relay selector, filled by registerSwitch and read in
     * messageArrived.
     */
    private HashMap<String, EvccRelay> switches = new HashMap<>();

    /**
     * Each constant's name() is the payload sent on a relay's mode topic, e.g. "minpv".
     */
    public static enum ChargingMode {
        now, off, pv, minpv;
    }

    /**
     * Creates the singleton before resetting EvccRelay's id counter, so relays created afterwards
     * find the controller through getSingleton and get selectors numbered from 1.
     */
    public static void init(long meterId,
            WaMqttClient mqttHost, WaPiMqttClientInterface mqttLocal,
            List<Meter> hubMeters) {
        singleton = new EvccController(meterId, mqttHost, mqttLocal, hubMeters);
        EvccRelay.init();
    }

    public EvccController(long meter, WaMqttClient mqttHost, WaPiMqttClientInterface mqttLocal, List<Meter> hubMeters) {
        this.meter = meter;
        this.mqttHost = mqttHost;
        this.mqttLocal = mqttLocal;
        singleton = this;
        logger.info("init for meter {}", meter);
        // Picks the PV and battery meters from the hub's meters; with duplicates an error is
        // logged and the last one wins, and other purposes are ignored.
        for (Meter m : hubMeters) {
            switch (m.getPurpose()) {
            case Pv:
                if (pvMeter != null) {
                    logger.error("mor than 1 pvMeter defined for hub={}", meter);
                }
                pvMeter = m;
                break;
            case Battery:
                if (batteryMeter != null) {
                    logger.error("mor than 1 batteryMeter defined for hub={}", meter);
                }
                batteryMeter = m;
                break;
            default:
                break;
            }
        }
    }

    public static EvccController getSingleton() {
        return singleton;
    }

    /**
     * Replaces any relay with the same selector, then immediately pushes the relay's configured
     * mode.
     */
    public void registerSwitch(EvccRelay switc) {
        logger.info("registerSwitch: {} = {}", switc.getRelaySelector(), switc.toString());
        switches.put(switc.getRelaySelector(), switc);
        setChargingMode(switc);
    }

    /**
     * AUTO with priority "A" gives minpv, other AUTO gives pv, ON gives now, OFF gives off; MAN or
     * any other mode sends nothing. Mode and, for AUTO, priority must be non-null or the switch or
     * equals throws.
     */
    private void setChargingMode(EvccRelay switc) {
        String relayMode = switc.getMode();
        ChargingMode chargingMode = null;
        switch (relayMode) {
        case "AUTO":
            if (switc.getPriority().equals("A")) {
                chargingMode = ChargingMode.minpv;
            } else {
                chargingMode = ChargingMode.pv;
            }
            break;
        case "ON":
            chargingMode = ChargingMode.now;
            break;
        case "OFF":
            chargingMode = ChargingMode.off;
            break;
        case "MAN":
            // ignored
        }
        if (chargingMode != null) {
            setSwitchChargingMode(switc, chargingMode);
        }
    }

    public void setSwitchState(EvccRelay switc, boolean state) {
    }

    public void setSwitchChargingMode(EvccRelay switc, ChargingMode chargingMode) {
        // E.g. relay 1 in pv mode publishes "pv" to "evcc/loadpoints/1/mode/set".
        String topic = switc.getRelaySelector() + "/mode/set";
        logger.info("sendCommand: {} {}", topic, chargingMode);
        mqttLocal.send(topic, chargingMode.name());
    }

    /**
     * Substring match, so the prefixes may appear anywhere in the topic.
     */
    public boolean wantToConsume(String topic) {
        return topic.contains(EVCC_TOPIC) || topic.contains(WA_PI_TOPIC);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        logger.debug("messageArrived {} {}", topic, message);
        String[] parts = topic.split("/");
        // Runs once, and only when a host client exists; close() clears the flag.
        if (!eventListenerRegistered && mqttHost != null) {
            mqttHost.addEventListener(this);
            eventListenerRegistered = true;
            senderThread = new AsyncSenderThread();
            senderThread.start();
            logger.info("eventListenerRegistered");
        }
        // "evcc/site/pvPower" splits into 3 parts and goes to handleSiteEvents;
        // "evcc/loadpoints/1/chargePower" has 4 and is routed to relay "evcc/loadpoints/1". Other
        // topics shorter than 4 parts are dropped.
        if (parts.length < 4) {
            if (parts.length == 3 && parts[1].equals("site")) {
                handleSiteEvents(parts[2], message.toString());
            }
            return;
        }
        String messageType = parts[3];
        String messageString = message.toString();
        long ts = System.currentTimeMillis();
        // Rebuilt from parts[2] with the fixed prefix, so the first topic segment is not checked.
        String relaySelector = EVCC_TOPIC + LOADPOINTS + parts[2];
        // Before any relay is registered, loadpoint messages are dropped without the "not found"
        // log.
        if (switches.size() == 0) {
            return;
        }
        EvccRelay relay = switches.get(relaySelector);
        if (relay == null) {
            logger.error("switch {} not found", relaySelector);
            return;
        }
        switch (messageType) {
        case "chargePower":
            // Payload must parse as a float, or NumberFormatException leaves the callback.
            Float watt = Float.valueOf(messageString);
            // Twin watt is set first because sendPowerSingleEventSwitch reads the watt from the
            // twin.
            relay.getDeviceTwin().setTwinWatt(watt);
            relay.setPowerUsageWatt(ts, watt);
            sendPowerSingleEventSwitch(ts, relay);
            break;
        case "charging":
            // Any payload other than exactly "true" counts as not charging.
            relay.setRealState(ts, messageString.equals("true"));
            break;

        // ignored:
        case "activePhases":
        case "chargeCurrents":
        case "chargeCurrent":
        case "chargedEnergy":
        case "chargeDuration":
        case "chargeRemainingDuration":
        case "connected":
        case "connectedDuration":
        case "enabled":
        case "hasVehicle":
        case "loadpoint":
        case "maxCurrent":
        case "minCurrent":
        case "minSoc":
        case "minSoC":
        case "mode":
        case "phases":
        case "phaseAction":
        case "phaseRemaining":
        case "pvAction":
        case "pvRemaining":
        case "range":
        case "socCharge":
        case "targetSoC":
        case "targetTime":
        case "targetTimeProjectedStart":
        case "title":
        case "vehicleCapacity":
        case "vehiclePresent":
        case "vehicleOdometer":
        case "vehicleRange":
        case "vehicleSoc":
        case "vehicleSoC":
        case "vehicleTitle":
            break;
        default:
            logger.info("4 part message ignored {} {}", topic, message);
        }
    }

    /**
     * Last accepted state of charge; it is attached to each later batteryPower event and stays
     * null until the first accepted batterySoC message.
     */
    private static Float batterySoC = null;

    private void handleSiteEvents(String topic, String messageString) {
        switch (topic) {
        case "error":
            // Errors mentioning timeout, in any letter case, are only logged as warnings; all
            // others set the WaPiStatus to ERROR.
            if (messageString.toLowerCase().contains("timeout")) {
                logger.warn(messageString);
            } else {
                WaPiStatusService.setStatus(WaPiStatus.ERROR, messageString);
            }
            break;
        case "pvPower":
            sendSolarEvent(System.currentTimeMillis(), Float.parseFloat(messageString));
            break;
        case "batteryPower":
            Float value = Float.parseFloat(messageString);
            // Zero readings from a battery meter of MeterType.xelectrix are dropped; for other
            // types zero is sent.
            if (batteryMeter != null && !(batteryMeter.getType().equals(MeterType.xelectrix) && value == 0.0F)) {
                sendPowerSingleEventBattery(System.currentTimeMillis(), value, batterySoC);
            }
            break;
        case "batterySoC":
            Float soc = Float.parseFloat(messageString);
            // Same zero filter: a zero SoC from that meter type keeps the previous value.
            if (batteryMeter != null && !(batteryMeter.getType().equals(MeterType.xelectrix) && soc == 0.0F)) {
                batterySoC = soc;
            }
            break;
        case "batteryConfigured":
        case "currency":
        case "gridConfigured":
        case "gridPower":
        case "homePower":
        case "prioritySoC":
        case "pvConfigured":
        case "savingsAmount":
        case "savingsEffectivePrice":
        case "savingsGridCharged":
        case "savingsSelfConsumptionCharged":
        case "savingsSelfConsumptionPercent":
        case "savingsSince":
        case "savingsTotalCharged":
        case "siteTitle":
        case "sponsor":
        case "tariffGrid":
        case "tariffFeedIn":
            break;
        default:
            logger.info("site message ignored {} {}", topic, messageString);
        }
    }

    private void sendSolarEvent(long ts, float watt) {
        if (pvMeter != null) {
            // Production event under the PV meter, with -1 as switch and relay number.
            PowerSingleEvent pwrs = new PowerSingleEvent(ts, pvMeter.getId(), -1, -1, watt, null, null, null, null, null, MeterCategory.Production);
            mqttHost.send(WaMqttClient.Topic.POWER, pwrs);
            logger.info("event sent {}", pwrs.toString());
        } else {
            logger.warn("solar event ignored watt={} soc={} no pvMeter configured", watt);
        }
    }

    private void sendPowerSingleEventSwitch(long ts, EvccRelay relay) {
        // Usage event under the hub meter, carrying the relay's switch id, relay number, twin
        // watt, twin temperature and state string.
        PowerSingleEvent pwrs = new PowerSingleEvent(ts, meter, relay.getSwitch().getSwitch(), relay.getRelayNr(), relay.getDeviceTwin().getTwinWatt(), null, null,
                relay.getDeviceTwin().getTwinTemp(), relay.getStateString(), null, MeterCategory.Usage);
        mqttHost.send(WaMqttClient.Topic.POWER, pwrs);
        logger.info("event sent {}", pwrs.toString());
    }

    private void sendPowerSingleEventBattery(long ts, Float watt, Float soc) {
        if (batteryMeter != null) {
            PowerSingleEvent pwrs = new PowerSingleEvent(ts, batteryMeter.getId(), -1, -1, watt, null, null, null, null, soc, MeterCategory.Storage);
            mqttHost.send(WaMqttClient.Topic.POWER, pwrs);
            logger.info("event sent {}", pwrs.toString());
        } else {
            logger.warn("battery event ignored watt={} soc={} no batteryMeter configured", watt, soc);
        }
    }

    /**
     * Written by eventArrived and read by the sender thread; volatile makes each write visible to
     * that thread.
     */
    private static volatile float powerUsage = 0.0F;
    /**
     * Holds production and storage events; the sender thread subtracts its getWatt() from usage.
     */
    private static ProductionCache pvProduction = new ProductionCache();
    /**
     * Set on every power event that has a watt value and cleared after each publish, so the thread
     * sends only when new data has arrived.
     */
    private static volatile boolean newMeterData = false;

    @Override
    public void eventArrived(Event event) {
        logger.debug("eventArrived: {}", event.toString());
        // Only PWRS and PW3P events with a watt value count: production or storage events go to
        // the cache, and any other event replaces the latest usage.
        switch (event.getCid()) {
        case "PWRS":
        case "PW3P":
            IPowerEvent pe = (IPowerEvent) event;
            if (pe.getWatt() != null) {
                if (pe.isProductionOrStorage()) {
                    pvProduction.putEvent(pe);
                } else {
                    powerUsage = pe.getWatt();
                }
                newMeterData = true;
            }
            break;
        default:
        }
    }

    /**
     * On each pass with new data, grid is the latest usage, minus cached production when the hub
     * meter's purpose is Usage; e.g. usage 1500 W and production 600 W publish "900.0". For other
     * purposes usage is published unchanged.
     */
    private class AsyncSenderThread extends Thread {
        private int counter = 5;

        @Override
        public void run() {
            while (!isInterrupted()) {// send at most once per second
                if (singleton != null && newMeterData) {
                    IMeter m = WaPiMeterCache.getInstance().getOne(singleton.meter);
                    MeterPurpose purpose = m.getPurpose();
                    float grid = powerUsage;
                    if (purpose.equals(MeterPurpose.Usage)) {
                        grid -= pvProduction.getWatt();
                    }
                    // Only the first five sends are logged.
                    if (counter-- > 0) {
                        logger.info("asyncSend: {} = {} purpose={}", WA_PI_TOPIC + "grid", Float.toString(grid), purpose);
                    }
                    mqttLocal.send(WA_PI_TOPIC + "grid", Float.toString(grid));
                    newMeterData = false;
                }
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    logger.info(e.getMessage());
                    interrupt();
                }
            }
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * Stops the systemd service first, then interrupts the sender thread and clears the singleton;
     * afterwards getSingleton returns null until init runs again.
     */
    public static void close() {
        EvccYamlLoader.stopEvccService();
        if (singleton != null) {
            if (singleton.senderThread != null) {
                singleton.senderThread.interrupt();
            }
            singleton.eventListenerRegistered = false;
        }
        singleton = null;
    }

}
