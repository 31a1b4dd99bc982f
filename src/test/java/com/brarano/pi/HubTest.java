/*
 * End-to-end tests of the meter program running as a hub, started once for all tests. The
 * listeners on the cloud broker (P/#) and on the local broker (#) are opened before the start, so
 * start-up messages are kept. All tests share the running program and those lists, which keep
 * every message, so an await can match a message sent before the test began. Where only new
 * messages count, a test opens its own listener or compares counts.
 */
package com.brarano.pi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarano.base.spring.domain.Device;
import com.brarano.base.spring.domain.Relay;
import com.brarano.base.spring.domain.Switch;
import com.brarano.base.spring.pv.DeviceTwinCache;
import com.brarano.pi.pv.IonoRelay;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WaPiApplication as a hub (meter 1 of stubs/backend-data.json, apiKey set): switches from the
 * backend, the controllers on the local broker, the Iono stand-in, the optimizer and entity
 * changes.
 */
class HubTest {
    private static Hosts.Messages cloud;
    private static Hosts.Messages local;

    @BeforeAll
    static void startProgram(@TempDir Path dir) throws Exception {
        Path settings = Hosts.settings(dir, 1, "SmartPi");
        cloud = new Hosts.Messages(Hosts.CLOUD, "P/#");
        local = new Hosts.Messages(Hosts.LOCAL, "#");
        Hosts.startProgram(settings);
        // The evcc mode command shows that the program is running and connected to the local
        // broker before any input is published.
        local.await(m -> m.equals("evcc/loadpoints/1/mode/set minpv"), 30);
        // production from evcc and a grid meter that feeds in: the optimizer has work to do
        Hosts.Messages.publish(Hosts.LOCAL, "evcc/site/pvPower", "5000");
        for (int phase = 1; phase <= 3; phase++) {
            Hosts.Messages.publish(Hosts.LOCAL, "SmartPi/I" + phase, "10");
            Hosts.Messages.publish(Hosts.LOCAL, "SmartPi/V" + phase, "230");
            Hosts.Messages.publish(Hosts.LOCAL, "SmartPi/P" + phase, "-2500");
            Hosts.Messages.publish(Hosts.LOCAL, "SmartPi/COS" + phase, "0.9");
        }
        Hosts.Messages.publish(Hosts.LOCAL, "SmartPi/Tt", "1");
    }

    @AfterAll
    static void close() throws Exception {
        cloud.close();
        local.close();
    }

    @Test
    void switchesComeFromTheBackendWithTheirTwinsStored() throws Exception {
        String twins = Files.readString(Path.of("wa-db", "DeviceTwin.json"));
        for (String twin : new String[] {"1100-0", "1101-0", "1102-0", "1103-0", "1104-1"}) {
            assertTrue(twins.contains("\"deviceTwinId\":\"" + twin + "\""), twins);
        }
    }

    @Test
    void ionoRelaysAreSwitchedOverHttp() throws Exception {
        // relay 0 is in mode OFF: its default state went to the board at start
        cloud.await(m -> m.startsWith("P/1 {\"cid\":\"PWRS\"") && m.contains("\"switch\":13, \"relay\":0, \"status\":\"OFF\""), 10);
        // The board on port 8093 lists its relays, and the test expects exactly {"1": 0}.
        assertEquals("200 {\"1\": 0}", Hosts.http("GET", "http://localhost:8093/relays", null, null));

        // a board that answers 404 more often than the pool has connections
        Gson gson = new Gson();
        // The /lost path on port 8093 is a board address that answers 404.
        Switch lost = gson.fromJson("{\"id\": 99, \"meter\": 1, \"switchType\": \"Iono\", \"ip\": \"localhost:8093/lost\", \"relayCount\": 1}", Switch.class);
        Relay relay = gson.fromJson("{\"switchId\": 99, \"relay\": 0, \"device\": 1199, \"mode\": \"AUTO\", \"priority\": \"C\"}", Relay.class);
        Device heater = gson.fromJson("{\"id\": 1199, \"meter\": 1, \"name\": \"Heater\", \"watt\": 500.0}", Device.class);
        IonoRelay board = new IonoRelay(lost, relay, DeviceTwinCache.deviceTwinFactory(heater, relay));
        // The two switchings cause more 404 answers than the pool has connections. If a refusal
        // kept its connection, a later call would wait and the 10 s limit would end the test.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            board.setState(true);
            board.setState(false);
        });
        // With no answer from the board, the state stays unknown.
        assertNull(board.getState());
    }

    @Test
    void tasmotaStatesAndCommands() throws Exception {
        Hosts.Messages.publish(Hosts.LOCAL, "stat/wa_switch_0/STATE", "{\"POWER\":\"ON\"}");
        cloud.await(m -> m.contains("\"switch\":10, \"relay\":0") && m.contains("\"status\":\"ON\""), 10);
        Hosts.Messages.publish(Hosts.LOCAL, "tele/wa_switch_0/SENSOR", "{\"ENERGY\":{\"Power\":1800,\"ReactivePower\":12,\"Voltage\":231}}");
        // Values go out scaled by 100: 1800 W gives 180000, 12 var gives 1200 and 231 V gives
        // 23100.
        cloud.await(m -> m.contains("\"switch\":10, \"relay\":0, \"watt\":180000, \"var\":1200, \"volt\":23100"), 10);
        // POWER1 inside STATE and a plain payload on the POWER topic are read as well.
        reportedState("stat/wa_switch_0/STATE", "{\"POWER1\":\"OFF\"}", "\"switch\":10, \"relay\":0", "OFF");
        reportedState("stat/wa_switch_0/POWER", "ON", "\"switch\":10, \"relay\":0", "ON");
    }

    /** Publishes a device's report on the local broker and waits for the PWRS event with that status. */
    private static void reportedState(String topic, String payload, String relay, String status) throws Exception {
        // A fresh listener on P/1 sees only events after this publish, so a matching event from
        // earlier in the shared list cannot pass the check.
        try (Hosts.Messages events = new Hosts.Messages(Hosts.CLOUD, "P/1")) {
            Hosts.Messages.publish(Hosts.LOCAL, topic, payload);
            events.await(m -> m.contains(relay) && m.contains("\"status\":\"" + status + "\""), 10);
        }
    }

    @Test
    void shellyRelayInModeOnIsSwitchedOnAndReportsPower() throws Exception {
        // The relay in mode ON is switched on by a command on the local broker.
        local.await(m -> m.equals("shellies/shelly1-ABC/relay/0/command on"), 30);
        Hosts.Messages.publish(Hosts.LOCAL, "shellies/shelly1-ABC/relay/0", "on");
        Hosts.Messages.publish(Hosts.LOCAL, "shellies/shelly1-ABC/relay/0/power", "450");
        cloud.await(m -> m.contains("\"switch\":11, \"relay\":0, \"watt\":45000") && m.contains("\"status\":\"ON\""), 10);
        // If the input message were taken as the relay, the next report would not carry status ON.
        Hosts.Messages.publish(Hosts.LOCAL, "shellies/shelly1-ABC/input/0", "0"); // the button, not the relay
        reportedState("shellies/shelly1-ABC/relay/0/power", "440", "\"switch\":11, \"relay\":0, \"watt\":44000", "ON");
    }

    @Test
    void evccSiteAndLoadpointValues() throws Exception {
        // The pvPower of 5000 published at start appears on meter 2 as watt 500000.
        cloud.await(m -> m.startsWith("P/2 {\"cid\":\"PWRS\"") && m.contains("\"watt\":500000"), 10);
        Hosts.Messages.publish(Hosts.LOCAL, "evcc/site/batterySoC", "55");
        Hosts.Messages.publish(Hosts.LOCAL, "evcc/site/batteryPower", "300");
        // The battery goes to meter 3: SoC 55 gives soc 5500, and 300 W gives 30000.
        cloud.await(m -> m.startsWith("P/3 {\"cid\":\"PWRS\"") && m.contains("\"watt\":30000, \"soc\":5500"), 10);
        Hosts.Messages.publish(Hosts.LOCAL, "evcc/loadpoints/1/chargePower", "3700");
        // The loadpoint's charge power of 3700 becomes watt 370000 on switch 12.
        cloud.await(m -> m.contains("\"switch\":12, \"relay\":0, \"watt\":370000"), 10);
        local.await(m -> m.startsWith("wa-pi/grid "), 10);
    }

    @Test
    void pvMeterOfTheHubIsForwarded() throws Exception {
        Hosts.Messages.publish(Hosts.LOCAL, "P/240AC4D2CE90", "{\"cid\":\"PW3P\",\"ts\":1797526186889,\"m\":0,\"w\":[-100000,-100000,-100000],\"var\":[0,0,0],\"va\":[0,0,0],\"cp\":[90000,90000,90000],\"u\":[23000,23000,23000],\"i\":[100,100,100]}");
        String event = cloud.await(m -> m.startsWith("P/2 {\"cid\":\"PW3P\""), 10);
        // Forwarded on P/2, the event carries meter 2 in m and its w values unchanged.
        assertTrue(event.contains("\"m\":2,\"w\":[-100000,-100000,-100000]"), event);
    }

    @Test
    void optimizerSwitchesTheAutoBoilerOnOverproductionAndSlopesReachItsTwin() throws Exception {
        local.await(m -> m.equals("cmnd/wa_switch_0/POWER ON") || m.equals("wa_switch_0/cmnd/POWER ON"), 30);

        // A slope for device 1100 on the cloud broker must reach the twin, which then reports a
        // temperature for switch 10.
        Hosts.Messages.publish(Hosts.CLOUD, "M/1/slope", "{\"cid\":\"SLOP\", \"ts\":1797526300000, \"meter\":1, \"phase\":1, \"watt\":2000.0, \"duration\":1000, \"device\":1100, \"direction\":1}");
        cloud.await(m -> m.contains("\"switch\":10, \"relay\":0, \"temp\":"), 10);
    }

    @Test
    void changedDeviceRebuildsItsRelays() throws Exception {
        Predicate<String> ionoOff = m -> m.contains("\"switch\":13, \"relay\":0, \"status\":\"OFF\"");
        cloud.await(ionoOff, 10);
        // The count is taken before the change, since off events may already have been sent.
        long before = cloud.count(ionoOff);
        Hosts.Messages.publish(Hosts.CLOUD, "M/1/change", "{\"cid\":\"ENCH\", \"ts\":1797526339657, \"meter\":1, \"entity\":\"DEVICE\", \"crud\":\"UPDATE\", \"pkey\":1103}");
        // the rebuilt Iono relay sends its default state to the board again
        for (int i = 0; i < 100 && cloud.count(ionoOff) == before; i++) {
            Thread.sleep(100);
        }
        // Exactly one more off event must arrive, because the rebuild sends the default state
        // once.
        assertEquals(before + 1, cloud.count(ionoOff));
    }

    @Test
    void changedEvccSwitchIsReloadedWithItsConfiguration() throws Exception {
        Hosts.Messages.publish(Hosts.CLOUD, "M/1/change", "{\"cid\":\"ENCH\", \"ts\":1797526339657, \"meter\":1, \"entity\":\"SWITCH\", \"crud\":\"UPDATE\", \"pkey\":12}");
        // The reloaded evcc switch sets the mode of loadpoint 2 on the local broker.
        local.await(m -> m.equals("evcc/loadpoints/2/mode/set minpv"), 10);
        // Waits up to 300 × 100 ms, about 30 s, for evcc.yaml to appear in the working directory.
        for (int i = 0; i < 300 && !Files.exists(Path.of("evcc.yaml")); i++) {
            Thread.sleep(100);
        }
        assertEquals("site:\n  title: Hub\n  meters:\n    grid: grid\n    pv: [pv]\n", Files.readString(Path.of("evcc.yaml")));
    }
}
