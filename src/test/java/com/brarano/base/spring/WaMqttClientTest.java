/*
 * Tests the MQTT clients with WaConfig set to PI and meter 1. Closing the monitoring client must
 * leave the main singleton in place. A second client for the same broker URL is refused while the
 * first is open. A client whose broker stops must reconnect once a broker on port 1886 runs again.
 */
package com.brarano.base.spring;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brarano.base.util.WseRuntimeException;
import com.brarano.pi.Hosts;
import com.brarano.pi.WaPiMqttClient;

import java.io.IOException;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** The clients' ids, singletons and reconnect, against the local broker and one of the test's own. */
class WaMqttClientTest {

    @Test
    void closingOneClientLeavesTheOthersRegistered() {
        WaConfig.setSystemType(WaConfig.SystemType.PI, 1);
        WaMqttClient main = WaMqttClient.getMqttClient();
        WaMqttClient.getMonitoringMqttClient().close();
        assertSame(main, WaMqttClient.getMqttClient());

        WaPiMqttClient reader = new WaPiMqttClient("tcp://localhost:" + Hosts.LOCAL);
        // Both attempts must fail: a refused construction leaves the open reader registered, so
        // the next attempt is refused too.
        assertThrows(WseRuntimeException.class, () -> new WaPiMqttClient("tcp://localhost:" + Hosts.LOCAL));
        assertThrows(WseRuntimeException.class, () -> new WaPiMqttClient("tcp://localhost:" + Hosts.LOCAL));
        reader.close();
        main.close();
    }

    /** Starts the broker and waits until it takes connections. */
    private static Process start(ProcessBuilder mosquitto) throws Exception {
        Process broker = mosquitto.start();
        // Tries up to 50 times, 100 ms apart, for about 5 s in all, until port 1886 accepts; the
        // process is returned even if it never does.
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("localhost", 1886)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        return broker;
    }

    @Test
    void aLostConnectionIsTriedAgainUntilTheBrokerIsBack() throws Exception {
        WaConfig.setSystemType(WaConfig.SystemType.PI, 1);
        // One builder starts the broker both times; its output is discarded so nothing has to read
        // it.
        ProcessBuilder mosquitto = new ProcessBuilder("mosquitto", "-p", "1886").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process broker = start(mosquitto);
        WaPiMqttClient client = new WaPiMqttClient("tcp://localhost:1886");
        client.setCallbackAndConnect(client);
        broker.destroy();
        broker.waitFor();
        Thread.sleep(7000); // the first try, 5 s after the loss, finds no broker
        broker = start(mosquitto);
        try (Hosts.Messages messages = new Hosts.Messages(1886, "wa/#")) {
            // Sends once a second, at most 20 times, until the subscriber on wa/# has seen any
            // message.
            for (int i = 0; i < 20 && messages.count(m -> true) == 0; i++) {
                Thread.sleep(1000);
                client.send("wa/test", "back");
            }
            messages.await("wa/test back"::equals, 1);
        } finally {
            broker.destroy();
            broker.waitFor();
        }
    }
}
