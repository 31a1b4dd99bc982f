/*
 * Connects relays to a Loxone server and keeps one Loxone connection, opened by the first
 * init(LoxoneRelay) call and shared by every relay after it. On connect, each control is indexed
 * in controlByUuid under its own uuid and under each of its state uuids, so an incoming value
 * event can be traced back to its control and to the relay bound to it. registerSwitch binds a
 * relay to a control found by a "room/control" selector, and setSwitchState sends on/off or mode
 * commands to that control. Value events for "mode" and "tempActual" update the relay and publish
 * a PowerSingleEvent to the host MQTT client, and a timer polls tempActual every ten seconds. The
 * static init(meterId, ...) must run before any LoxoneRelay is built, because the relay
 * constructor calls getSingleton().
 */
package com.brarano.pi.pv;

import com.brarano.base.event.PowerSingleEvent;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;

import cz.smarteon.loxone.Command;
import cz.smarteon.loxone.CommandResponseListener;
import cz.smarteon.loxone.Loxone;
import cz.smarteon.loxone.LoxoneEndpoint;
import cz.smarteon.loxone.LoxoneEventListener;
import cz.smarteon.loxone.LoxoneUuid;
import cz.smarteon.loxone.LoxoneUuids;
import cz.smarteon.loxone.app.Control;
import cz.smarteon.loxone.app.LoxoneApp;
import cz.smarteon.loxone.app.Room;
import cz.smarteon.loxone.message.ControlCommand;
import cz.smarteon.loxone.message.JsonValue;
import cz.smarteon.loxone.message.LoxoneMessage;
import cz.smarteon.loxone.message.TextEvent;
import cz.smarteon.loxone.message.ValueEvent;

import java.security.Security;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jetbrains.annotations.NotNull;

public class LoxoneController {

    private static final WaLogger logger = new WaLogger(LoxoneController.class);
    private static LoxoneController singleton = null;
    /**
     * Holds "user:password". init splits it on ':' and passes the second part both as the password
     * and as the last Loxone constructor argument.
     */
    private String access;
    private Loxone loxone;
    private LoxoneApp app;
    private long meter;
    private WaMqttClient mqttHost;
    /**
     * Keys are control uuids and state uuids, and all entries of one control share the same
     * Control object. It is filled only during the first successful connect.
     */
    private Map<LoxoneUuid, LoxoneControl> controlByUuid = new ConcurrentHashMap<>();


    /**
     * Replaces any existing instance. The constructor assigns singleton as well, so both paths
     * leave the new instance in place.
     */
    public static void init (long meterId, WaMqttClient mqttHost, String access) {
        singleton = new LoxoneController(meterId, mqttHost, access);
    }

    private LoxoneController(long meter, WaMqttClient mqttHost, String access) {
        this.meter = meter;
        this.mqttHost = mqttHost;
        this.access = access;
        singleton = this;
        logger.info("LoxoneController created");
    }

    public static LoxoneController getSingleton() {
        return singleton;
    }

    /**
     * One index entry. Its name is "<control name>.<state>", so a state entry looks like
     * "Heizung.tempActual", while the control's own entry ends in ".null" because its state is
     * null.
     */
    private class LoxoneControl {
        Control self;
        LoxoneRelay switc;
        private String name;

        public LoxoneControl(Control self, String state, LoxoneRelay switc, String name) {
            this.self = self;
            this.switc = switc;
            this.name = name + "." + state;
        }

        String getName() {
            return name;
        }

        public Control getSelf() {
            return self;
        }

        public LoxoneRelay getSwitch() {
            return switc;
        }

        public void setSwitch(LoxoneRelay switc) {
            this.switc = switc;
        }
    }

    /**
     * Connects first if no connection exists, then resolves the selector. The relay is set on
     * every index entry that holds the found Control, so events from any state uuid of that
     * control reach the relay. If nothing is found, the relay keeps a null control and
     * setSwitchState only logs an error.
     */
    public void registerSwitch(LoxoneRelay switc) {
        logger.info("registerSwitch: {} = {}", switc.getRelaySelector(), switc.toString());

        init(switc);
        LoxoneControl control = findControl(switc.getRelaySelector());
        if (control == null) {
            logger.error("registerSwitch: controll == null for switch: {}", switc.toString());
        }
        else {
            switc.setControl(control.getSelf());
            for (LoxoneControl c : controlByUuid.values()) {
                if (c.getSelf().equals(control.getSelf()))
                    c.setSwitch(switc);
            }
        }
    }

    public void setSwitchState(LoxoneRelay switc, boolean state) {
        Control control = switc.getControl();
        if (control != null) {
            // Controls whose name starts with "Intelligente" are switched through their "mode"
            // input with "5" or "1". The event listener reads a mode value of 5.0 back as on.
            if (control.getName().startsWith("Intelligente")) {
                sendControlCommand(control, "mode", state ? "5" : "1");
            } else {
                if (state)
                    loxone.sendControlOn(control);
                else
                    loxone.sendControlOff(control);
            }
            logger.info("setSwitchState({}) = {}", control.getName(), state ? "ON" : "OFF");
        }
        else
            logger.error("setSwitchState: controll == null for switch: {}", switc.toString());
    }



    /**
     * Only the first call that gets past the access check opens the connection, so the address of
     * that first relay is used for all later relays. Later calls parse their input and then skip
     * the connect block.
     */
    public void init(LoxoneRelay switc) {
        try {
            logger.info("LoxoneController init for: {}", switc.toString());

            String address = switc.getSwitch().getIp();
            if (!access.contains(":")) {
                logger.error("cant initialize LoxoneController: access contains no ':'");
                return;
            }
            String[] accessParts = access.split(":");
            String user = accessParts[0];
            String password = accessParts[1];
            // Security.addProvider does nothing when a provider of the same name is already
            // installed, so repeated calls do not stack providers.
            Security.addProvider(new BouncyCastleProvider());

            // An address given as "host:8080" is split into host and port 8080. Without a colon
            // the port stays 80.
            int port = 80;
            if (address.contains(":")) {
                String[] parts = address.split(":");
                address = parts[0];
                port = Integer.parseInt(parts[1]);
            }

            if (loxone == null) {
                logger.info("LoxoneController connect to {}:{}", address, port);
                loxone = new Loxone(new LoxoneEndpoint(address, port), user, password, password);
                // Each latch is released by the first matching message. The listeners are
                // registered before start() so that early messages are not missed.
                CountDownLatch eventLatch = new CountDownLatch(1);
                setEventListener(loxone, eventLatch);
                CountDownLatch commandLatch = new CountDownLatch(1);
                setCommandResponseListener(loxone, commandLatch);
                setLoxoneAppListener(loxone);
                loxone.start();
                app = loxone.app();
                for (Control control : app.getControls().values()) {
                    String name = control.getName();
                    logger.debug("uuid=" + control.getUuid().toString() +
                            " name=" + name + " type=" + control.getClass().getSimpleName() +
                            " states=" + control.getStates());
                    // Adds the control's own entry. The inner loop then adds one entry per state
                    // uuid, and all of them point at the same Control.
                    controlByUuid.put(control.getUuid(), new LoxoneControl(control, null, null, name));
                    for (String state : control.getStates().keySet()) {
                        LoxoneUuids uuids = control.getStates().get(state);
                        for (LoxoneUuid uuid : uuids) {
                            controlByUuid.put(uuid, new LoxoneControl(control, state, null, name));
                        }
                    }
                }

                logger.info("LoxoneController initialized");
                // Each wait lasts at most 3 seconds and a timeout is only logged, so init can take
                // about 6 seconds but never fails because of the latches.
                if (!commandLatch.await(3, TimeUnit.SECONDS)) {
                    logger.warn("Command latch timed out.");
                }
                if (!eventLatch.await(3, TimeUnit.SECONDS)) {
                    logger.warn("Event latch timed out.");
                }
                // The first poll runs after 1 second and then every 10 seconds on the Timer's own
                // thread.
                new Timer().schedule(new LoxoneTimerTask(), 1000, 10_000);
            }
        }
        catch (Exception e) {
            logger.warn("init problem {} {}", e.getMessage(), e.toString());
            e.printStackTrace();
        }
    }

    // periodically requests the actual temperature of all controls bound to a switch
    private class LoxoneTimerTask extends TimerTask {
        @Override
        public void run() {

            try {
                int count = 0;
                // Only entries that have a bound relay and a name containing "tempActual" are
                // polled. The "state" request goes to the control's own uuid, and the reply comes
                // back through the value-event listener. A 100 ms pause separates the requests.
                for (LoxoneControl control : controlByUuid.values()) {
                    if (control.getSwitch() != null) {
                        if (control.getName().contains("tempActual")) {
                            sendControlCommand(control.getSelf().getUuid(), "state");
                            sleep(100);
                            count++;
                        }
                    }
                }
                logger.info("readState for {} controls", count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void shutdown() {
        loxone.stop();
    }

    /**
     * Sends "<uuid>/<command>" over the plain, unsecured command path.
     */
    private void sendControlCommand(LoxoneUuid uuid, String command) {
        Objects.requireNonNull(uuid, "uuid can't be null");
        ControlCommand<JsonValue> controlCommand = ControlCommand.genericControlCommand(uuid.toString(), command);
        loxone.webSocket().sendCommand(controlCommand);
    }

    /**
     * Builds the path "<control uuid>/<addOn>" with the given command, for example "<uuid>/mode"
     * with "5". Controls marked as secured go through sendSecureCommand.
     */
    private void sendControlCommand(Control control, String addOn, String command) {
        Objects.requireNonNull(control, "control can't be null");
        ControlCommand<JsonValue> controlCommand = ControlCommand.genericControlCommand(
                control.getUuid().toString() + "/" + addOn, command);
        if (control.isSecured()) {
            loxone.webSocket().sendSecureCommand(controlCommand);
        } else {
            loxone.webSocket().sendCommand(controlCommand);
        }
    }

    /**
     * Expects a "room/control" selector such as "Kueche/Boiler", which searches room prefix
     * "Kueche" and control prefix "Boiler". Any segments after the second are ignored. A null
     * selector or one without '/' is logged and returns null.
     */
    public LoxoneControl findControl(String selector) {
        LoxoneControl result = null;
        if (selector == null) {
            logger.error("cant find control selector == null");
        }
        else {
            String[] parts = selector.split("/");
            if (parts.length > 1) {
                result = findControl(parts[0], parts[1]);
                if (result == null) {
                    logger.error("cant find control by room {} name {}", parts[0], parts[1]);
                }
            }
            else
                logger.error("cant split control selector: {} by '/'", selector);
        }
        logger.info("findControl({}) = {}", selector, result);
        return result;
    }

    /**
     * Both names are matched by prefix, and the first hit in map order wins. That hit may be
     * the control entry or any of its state entries; all of them share the same Control.
     */
    private LoxoneControl  findControl(String roomName, String controlName) {
        for (LoxoneControl control : controlByUuid.values()) {
            if (control.getName().startsWith(controlName)) {
                // The room is looked up by the control's room uuid in the app's room map.
                Room room = loxone.app().getRooms().get(control.getSelf().getRoom());
                if (room.getName().startsWith(roomName)) {
                    return control;
                }
            }
        }
        return null;
    }

    /**
     * Returns the indexed name, or a fallback text when the uuid is not indexed.
     */
    private String controlName (LoxoneUuid uuid) {
        if (controlByUuid.size() > 0 && controlByUuid.get(uuid) != null)
            return controlByUuid.get(uuid).getName();
        else
            return  "controll " + uuid + "not found";
    }

    /**
     * Builds the event from the meter id, switch number, relay number, twin watt, twin temperature
     * and state string, with category Usage, and publishes it on the POWER topic.
     */
    private void sendEvent (long ts, LoxoneRelay relay) {
        PowerSingleEvent pwrs = new PowerSingleEvent(ts, meter,
                relay.getSwitch().getSwitch().longValue(), relay.getRelayNr(),
                relay.getDeviceTwin().getTwinWatt(), null, null,
                relay.getDeviceTwin().getTwinTemp(), relay.getStateString(),
                null, MeterCategory.Usage);
        mqttHost.send(WaMqttClient.Topic.POWER, pwrs);
        logger.info("event sent {}", pwrs.toString());
    }

        /**
         * Events are enabled before the listener is registered. Both handlers release the same
         * latch, and countDown below zero has no effect.
         */
        private void setEventListener(Loxone loxone, CountDownLatch latch) {
            loxone.setEventsEnabled(true);
        loxone.webSocket().registerListener(new LoxoneEventListener() {
            @Override
            public void onEvent(@NotNull ValueEvent event) {
                latch.countDown();
                // The event uuid is usually a state uuid, which is why state uuids are indexed as
                // well.
                LoxoneControl control = controlByUuid.get(event.getUuid());
                if (control != null) {
                    LoxoneRelay switc = control.getSwitch();
                    if (switc != null && control.getName().contains("mode")) {
                        long ts = System.currentTimeMillis();
                        float value = (float) event.getValue();
                        // Only exactly 5.0 counts as on, matching the "5" sent by setSwitchState.
                        // For example, a value of 1.0 gives off.
                        boolean state = (value == 5.0);
                        switc.setRealState(ts, state);
                        sendEvent (ts, switc);
                    }
                    else if (switc != null && control.getName().contains("tempActual")) {
                        long ts = System.currentTimeMillis();
                        // Stores the temperature on the device twin and publishes it together with
                        // the twin's current watt value.
                        switc.getDeviceTwin().setTwinTemp((float) event.getValue());
                        sendEvent (ts, switc);
                    }
                    else {
                        logger.debug("Received value event name=" + control.getName() +
                                " event=" + event);
                    }
                }
                else
                    logger.debug("Received value event=" + event);
            }

            @Override
            public void onEvent(@NotNull TextEvent event) {
                latch.countDown();
                logger.debug("Received text event=" + event);
            }
        });
    }

    private void setCommandResponseListener(Loxone loxone, CountDownLatch latch) {
        loxone.webSocket().registerListener(new CommandResponseListener<LoxoneMessage>() {
            @NotNull
            @Override
            public State onCommand(@NotNull Command<? extends LoxoneMessage> command, @NotNull LoxoneMessage message) {
                logger.debug("Got answer cmd=" + command.getCommand().toString() +
                        " val=" + message.getValue().toString());
                // Every command response releases the latch and is reported as CONSUMED.
                latch.countDown();
                return State.CONSUMED;
            }

            @Override
            public boolean accepts(@NotNull Class clazz) {
                return LoxoneMessage.class.equals(clazz);
            }
        });
    }

        /**
         * The app listener only logs that the app structure was received.
         */
        private static void setLoxoneAppListener(Loxone loxone) {
            loxone.registerLoxoneAppListener(loxoneApp -> {
                logger.info("loxoneAppListener called");
            });
    }


}
