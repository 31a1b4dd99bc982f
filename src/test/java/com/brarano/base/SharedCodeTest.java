/*
 * Unit tests of shared code that needs no broker or server. They cover events read from JSON and
 * written back, event and DTO accessors, the water boiler simulation, slope similarity, text
 * encryption, rewriting a settings file, configuration, ISO 8601 timestamps and a Modbus response.
 * Events are read through the parse helper, which turns JSON into a map with Jackson and hands it
 * to EventFactory; each test that parses calls EventFactory.init first.
 */
package com.brarano.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarano.base.event.AlertEvent;
import com.brarano.base.event.Event;
import com.brarano.base.event.EventFactory;
import com.brarano.base.event.PowerEvent;
import com.brarano.base.event.PowerSingle15SecEvent;
import com.brarano.base.event.PowerThreePhaseEvent;
import com.brarano.base.event.SlopeEvent;
import com.brarano.base.event.SolarEvent;
import com.brarano.base.persistence.DeviceHintSlopeClusterDTO;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.spring.Cryptography;
import com.brarano.base.spring.TimeStamp;
import com.brarano.base.spring.WaConfig;
import com.brarano.base.spring.pv.WaterBoilerSimulator;
import com.brarano.base.util.Similarity;
import com.brarano.pi.WaPiConfUtil;
import com.digitalpetri.modbus.FunctionCode;
import com.digitalpetri.modbus.responses.ReadWriteMultipleRegistersResponse;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedCodeTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // Because it is set in the static initializer, the zone holds before any test runs, so
        // code that uses the default zone behaves the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // as on the Pi
    }

    private static Event parse(String json) throws Exception {
        return EventFactory.createEvent(MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {}));
    }

    @Test
    void eventsGoThroughTheirJsonAndBack() throws Exception {
        EventFactory.init();
        String[] messages = {
            "{\"cid\":\"PW3P\",\"ts\":1797526186889,\"m\":4,\"w\":[10000,20000,30000],\"var\":[1,2,3],\"va\":[11111,22222,33333],\"cp\":[90000,90000,90000],\"u\":[23000,23000,23000],\"i\":[10000,20000,30000]}",
            "{\"cid\":\"PWRS\", \"ts\":1797526291316, \"meter\":3, \"switch\":-1, \"relay\":-1, \"watt\":30000, \"soc\":5500, \"status\":\"ON\"}",
            "{\"cid\":\"SLOP\", \"ts\":1797526300000, \"meter\":1, \"phase\":1, \"watt\":2000.0, \"duration\":1000, \"device\":100, \"direction\":1}",
            "{\"cid\":\"DIAG\", \"ts\":1797526339657, \"m\":1, \"ut\":62, \"t\":0, \"rc\":0, \"ver\":10000, \"bt\":1797526275219, \"msg\":\"\", \"ip\":\"127.0.0.1\", \"mac\":\"02FC00000001\", \"st\":\"DEV\"}",
            "{\"cid\":\"ENCH\", \"ts\":1797526339657, \"meter\":1, \"entity\":\"DEVICE\", \"crud\":\"UPDATE\", \"pkey\":100}",
            "{\"cid\":\"LOGG\", \"ts\":1797526235397, \"meter\":1, \"level\":\"ERROR\", \"message\":\"broker lost\"}",
            "{\"cid\":\"HINT\", \"ts\":1797526235397, \"meter\":1, \"device\":100, \"type\":1, \"tsPuse\":5, \"wrongDevice\":-1, \"delete\":0, \"tsPuse2\":0, \"tsPuse3\":0}",
        };
        for (String message : messages) {
            Event event = parse(message);
            assertNotNull(event, message);
            // Each message starts with {"cid":", which is 8 characters long, so characters 8 to 11
            // are the four-letter cid.
            assertEquals(message.substring(8, 12), event.getCid());
            // The written JSON must read back to the same JSON. It is compared with itself and not
            // with the input, whose spacing differs.
            assertEquals(event.getJson(), parse(event.getJson()).getJson(), message);
        }
        PowerThreePhaseEvent pw3p = (PowerThreePhaseEvent) parse(messages[0]);
        assertEquals(4, pw3p.getMeter());
        // w holds values scaled by 100: 10000 reads as P1 100, and 10000 + 20000 + 30000 reads as
        // a total of 600.
        assertEquals(100f, pw3p.getP1());
        assertEquals(600f, pw3p.getWatt());
        // An unknown cid yields null rather than an exception.
        assertNull(parse("{\"cid\":\"XXXX\", \"ts\":1}"));
    }

    @Test
    void eventsKeepEveryValueOfTheirTuple() throws Exception {
        EventFactory.init();
        assertEquals(AlertEvent.ALERT_TYPE_MISSING_DATA, ((AlertEvent) parse("{\"cid\":\"ALRT\", \"ts\":1, \"meter\":1, \"type\":1}")).getType());
        // A PWER event sent without var reads it as 0.
        assertEquals(0f, ((PowerEvent) parse("{\"cid\":\"PWER\", \"ts\":1, \"meter\":1, \"phase\":1, \"watt\":100}")).getVar());
        // Unlike the w values of PW3P, the watt of SOLA is kept as sent, so 12.5 stays 12.5.
        assertEquals(12.5f, ((SolarEvent) parse("{\"cid\":\"SOLA\", \"ts\":1, \"meter\":1, \"phase\":1, \"watt\":12.5, \"usage\":0}")).getWatt());
        PowerThreePhaseEvent pw3p = (PowerThreePhaseEvent) parse("{\"cid\":\"PW3P\", \"ts\":1, \"m\":4, \"w\":[1,2,3], \"var\":[1,2,3]}");
        // A new event is neither production nor storage until a category is set.
        assertEquals(false, pw3p.isProductionOrStorage());
        pw3p.setCategory(MeterCategory.Production);
        assertTrue(pw3p.isProductionOrStorage());
        assertEquals("PS15", new PowerSingle15SecEvent(1, 1, 1, 1, 10f, null, null, null, "ON", null, MeterCategory.Grid).getCid());
        // Gson accepts the unquoted keys and single-quoted strings and delivers numbers as Double,
        // which the DTO must turn into the floats 12.7 and 3.5.
        DeviceHintSlopeClusterDTO cluster = new DeviceHintSlopeClusterDTO(new Gson().<Map<String, Object>>fromJson(
                "{meter:1, ts:1, tsHint:1, device:1, name:'boiler', type:1, phase:1, watt:12.7, var:3.5, duration:1000, direction:1, similarity:90, anomaly:'false', largest:'false'}",
                new TypeToken<Map<String, Object>>() {}.getType()));
        assertEquals(12.7f, cluster.getWatt());
        assertEquals(3.5f, cluster.getVar());
    }

    @Test
    void boilerSimulatorHeatsAndReportsSlopes() {
        long ts = 1_797_000_000_000L;
        WaterBoilerSimulator boiler = new WaterBoilerSimulator(1, 1, 100, 2000);
        // Staying off reports no slope.
        assertNull(boiler.simulate(ts, false));
        SlopeEvent on = boiler.simulate(ts + 1000, true);
        assertEquals(1, on.getDirection());
        assertEquals(100, on.getDevice());
        assertTrue(on.getWatt() > 0);
        float before = boiler.getTemp();
        // An hour of heating with no switch change reports nothing but warms the water.
        assertNull(boiler.simulate(ts + 3_601_000, true));
        // 2000 W for one hour into 200 l: 7,200,000 J / 840,000 J/K = 8.57 degrees
        assertEquals(before + 8.57f, boiler.getTemp(), 0.01f);
        // Switching off reports a slope with direction 2 and leaves no power use.
        assertEquals(2, boiler.simulate(ts + 3_602_000, false).getDirection());
        assertEquals(0f, boiler.getPowerUsage());
    }

    @Test
    void similarityFollowsItsExamples() {
        // The pairs score 0.8, 0.5 and 1; -20 and 20 score as fully similar.
        assertEquals(0.8f, Similarity.similarity(3, 5), 1e-4);
        assertEquals(0.5f, Similarity.similarity(100, 50), 1e-4);
        assertEquals(1f, Similarity.similarity(-20, 20), 1e-4);
        SlopeEvent slope = new SlopeEvent(1_797_000_000_000L, 1, 1, 2000, 0, 1000, 1, 2000);
        SlopeEvent otherPhase = new SlopeEvent(1_797_000_000_000L, 1, 2, 2000, 0, 1000, 1, 2000);
        assertEquals(1f, slope.similarity(slope));
        // Two slopes that differ only in phase score 0.
        assertEquals(0f, slope.similarity(otherPhase));
    }

    @Test
    void cryptographyAndSettingsFiles(@TempDir Path dir) throws Exception {
        Cryptography crypt = new Cryptography();
        String encrypted = crypt.encrypt("mqtt-password");
        assertNotEquals("mqtt-password", encrypted);
        assertEquals("mqtt-password", crypt.decrypt(encrypted));
        // The umlaut checks that non-ASCII text survives encryption and decryption.
        assertNotEquals("Passwört", crypt.encrypt("Passwört"));
        assertEquals("Passwört", crypt.decrypt(crypt.encrypt("Passwört")));

        Path file = dir.resolve("smartpi");
        Files.writeString(file, "# comment\nmqtt_username=old\nmqtt_port=1883\nmqtt_password=\n");
        WaPiConfUtil conf = new WaPiConfUtil(file.toString(), "=");
        conf.setValue("mqtt_username", "wa");
        conf.setValue("mqtt_password", "pw");
        assertTrue(conf.save());
        // Only the two values change. The comment, the order of lines and the untouched port stay
        // as they were, and the empty value is filled.
        assertEquals("# comment\nmqtt_username=wa\nmqtt_port=1883\nmqtt_password=pw\n", Files.readString(file));
    }

    @Test
    void baseSettingsAndTimeStamps() {
        // The junit profile is set only for setSystemType and cleared right after, so other tests
        // do not run under it.
        System.setProperty("spring.profiles.active", "junit");
        WaConfig.setSystemType(WaConfig.SystemType.PI, 1);
        assertEquals(1000L, WaConfig.get().getMonitorIntervalMs());
        System.clearProperty("spring.profiles.active");
        assertEquals(1508616808897L, TimeStamp.fromString8601("2017-10-21T20:13:28.897Z"));
        // Without milliseconds the result is 897 ms less than with .897.
        assertEquals(1508616808000L, TimeStamp.fromString8601("2017-10-21T20:13:28Z"));
    }

    @Test
    void modbusResponseKeepsItsRegisters() {
        ReadWriteMultipleRegistersResponse response = new ReadWriteMultipleRegistersResponse(Unpooled.wrappedBuffer(new byte[] {0, 42, 1, 7}));
        assertEquals(FunctionCode.ReadWriteMultipleRegisters, response.getFunctionCode());
        // The registers are read big-endian: bytes 0, 42 give 42, and bytes 1, 7 give 1 × 256 + 7
        // = 263.
        assertEquals(42, response.getRegisters().getShort(0));
        assertEquals(263, response.getRegisters().getShort(2));
    }
}
