package com.brarano.pi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WaPiApplication as a user starts it for a SmartPi meter (4), against the brokers and the
 * backend stand-in: status reports, SmartPi readings, monitor and log events, entity changes.
 */
class MeasurementTest {
    private static Hosts.Messages cloud;

    @BeforeAll
    static void startProgram(@TempDir Path dir) throws Exception {
        Path settings = Hosts.settings(dir, 4, "SmartPi");
        cloud = new Hosts.Messages(Hosts.CLOUD, "#");
        Hosts.startProgram(settings);
        awaitStatus("startup completed", 1);
    }

    @AfterAll
    static void close() throws Exception {
        cloud.close();
    }

    /** Waits until the backend holds count status messages with that text for meter 4. */
    private static String awaitStatus(String text, int count) throws Exception {
        for (int i = 0; i < 300; i++) {
            String messages = Hosts.http("GET", Hosts.BACKEND + "/api/meter/4/message", null, null);
            if (messages.split(text, -1).length > count) {
                return messages;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("status '" + text + "' not reported " + count + " times");
    }

    @Test
    void statusReportsReachTheBackend() throws Exception {
        String messages = awaitStatus("startup completed", 1);
        assertTrue(messages.contains("{\"status\": \"NO_CONFIG\", \"message\": \"booted\""), messages);
        assertTrue(messages.contains("{\"status\": \"STARTING\", \"message\": \"connecting services\""), messages);
        assertTrue(messages.contains("{\"status\": \"UP\", \"message\": \"startup completed\""), messages);
    }

    @Test
    void smartPiReadingsBecomeOnePowerEvent() throws Exception {
        for (int phase = 1; phase <= 3; phase++) {
            Hosts.Messages.publish(Hosts.LOCAL, "SmartPi/I" + phase, "2.5");
            Hosts.Messages.publish(Hosts.LOCAL, "SmartPi/V" + phase, "230");
            Hosts.Messages.publish(Hosts.LOCAL, "SmartPi/P" + phase, Integer.toString(phase * 100));
            Hosts.Messages.publish(Hosts.LOCAL, "SmartPi/COS" + phase, "0.9");
        }
        Hosts.Messages.publish(Hosts.LOCAL, "SmartPi/Tt", "1");
        String event = cloud.await(m -> m.startsWith("P/4 {\"cid\":\"PW3P\""), 10);
        assertTrue(event.contains("\"m\":4,\"w\":[10000,20000,30000]"), event);
        assertTrue(event.contains("\"u\":[23000,23000,23000],\"i\":[250,250,250]"), event);
    }

    @Test
    void monitorAndLogEventsGoToTheDiagTopic() throws Exception {
        cloud.await(m -> m.startsWith("D/4 {\"cid\":\"LOGG\"") && m.contains("\"level\":\"WARN\", \"message\":\"UP startup completed\""), 10);
        String diag = cloud.await(m -> m.startsWith("D/4 {\"cid\":\"DIAG\""), 40);
        assertTrue(diag.contains("\"m\":4") && diag.contains("\"st\":\"DEV\""), diag);
    }

    @Test
    void entityChangeOfTheMeterRestartsTheMeasurement() throws Exception {
        awaitStatus("startup completed", 1);
        Hosts.Messages.publish(Hosts.CLOUD, "M/4/change", "{\"cid\":\"ENCH\", \"ts\":1797526339657, \"meter\":4, \"entity\":\"METER\", \"crud\":\"UPDATE\", \"pkey\":4}");
        awaitStatus("reload EVCC config", 1);
        awaitStatus("startup completed", 2);
    }
}
