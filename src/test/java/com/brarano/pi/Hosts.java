/*
 * Test helpers that reach the servers the tests run against. They make HTTP calls to the backend
 * with its API key, write a settings file and start the meter program with it, and provide MQTT
 * listeners that record every message of a topic filter so tests can wait for messages or count
 * them. A test writes settings first, then starts the program, then watches the brokers through
 * Messages.
 */
package com.brarano.pi;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Calls to the hosts that .ci/run starts from stubs/: the brokers (local 1883, cloud 1885) and
 * the backend stand-in (8092, API key test-api-key).
 */
public class Hosts {
    public static final int LOCAL = 1883;
    public static final int CLOUD = 1885;
    public static final String BACKEND = "http://localhost:8092";
    public static final String API_KEY = "test-api-key";
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** Status code and body, e.g. "200 {...}". */
    public static String http(String method, String url, String contentType, String body) throws Exception {
        // Every call carries the API key as X-Auth-Token, and a null body sends none; the 90 s
        // timeout allows for slow answers from the backend.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(90))
                .header("X-Auth-Token", API_KEY)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }

    /** Writes a settings file for the meter program. */
    public static Path settings(Path dir, long meter, String meterType) throws Exception {
        Path file = dir.resolve("wa-pi.properties");
        // The arguments are those of the command line: -c names the file, followed by the meter id
        // and the meter type.
        WaPiConfig config = new WaPiConfig(new String[] {"-c", file.toString(), "meter=" + meter, meterType});
        config.setEnvironment("DEV");
        config.setMqttBroker("localhost");
        // The program publishes to the broker on the cloud port, 1885, where the tests listen.
        config.setMqttPort(CLOUD);
        config.setMqttUser("wa");
        config.setMqttPassword("pw");
        config.setApiKey(API_KEY);
        // store writes the file that startProgram later passes with -c.
        config.store();
        return file;
    }

    /** Starts WaPiApplication as a user does, with comitup connected so that it measures. */
    public static void startProgram(Path settings) {
        new ComitUpService().connect("HomeNet", "pw");
        Thread program = new Thread(() -> {
            try {
                WaPiApplication.main(new String[] {"-c", settings.toString()});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread does not keep the JVM alive after the tests, and an exception ends only
        // that thread.
        program.setDaemon(true);
        program.start();
    }

    /** Keeps every "topic payload" that arrives on the broker at port for the topic filter. */
    public static class Messages implements AutoCloseable {
        /**
         * The MQTT callback thread adds entries while test threads iterate; a copy-on-write list
         * lets each loop run over a snapshot.
         */
        private final List<String> received = new CopyOnWriteArrayList<>();
        private final MqttClient client;

        public Messages(int port, String topicFilter) throws Exception {
            client = new MqttClient("tcp://localhost:" + port, MqttClient.generateClientId(), new MemoryPersistence());
            client.connect();
            // MqttMessage.toString gives the payload as text, so an entry reads like P/1 {...}.
            client.subscribe(topicFilter, (topic, message) -> received.add(topic + " " + message));
        }

        public String await(Predicate<String> wanted, int seconds) throws InterruptedException {
            // Checks every 100 ms, seconds × 10 times. Every message since the listener was opened
            // counts, not only new ones.
            for (int i = 0; i < seconds * 10; i++) {
                for (String message : received) {
                    if (wanted.test(message)) {
                        return message;
                    }
                }
                Thread.sleep(100);
            }
            // fail throws, so the return below is never reached.
            fail("no such message within " + seconds + " s, got " + received);
            return null;
        }

        public long count(Predicate<String> wanted) {
            return received.stream().filter(wanted).count();
        }

        public static void publish(int port, String topic, String payload) throws Exception {
            MqttClient publisher = new MqttClient("tcp://localhost:" + port, MqttClient.generateClientId(), new MemoryPersistence());
            publisher.connect();
            // Sent with QoS 1 and not retained, so a listener that subscribes later does not see
            // it.
            publisher.publish(topic, payload.getBytes(), 1, false);
            publisher.disconnect();
            publisher.close();
        }

        @Override
        public void close() throws Exception {
            client.disconnect();
            client.close();
        }
    }
}
