package com.brarano.pi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarano.base.spring.WaConfig;
import com.brarano.base.spring.pv.WaPiStatus;
import com.brarano.pi.pv.IWattMeterDriver;
import com.brarano.pi.pv.IWattMeterSerialReader;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The setup web API as WaPiApplication starts it, called over HTTP. The iWattMeter board is
 * answered by the driver's own mock modes; Wi-Fi calls go to the comitup stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WaPiWebServerTest {
    private static final String FORM = "application/x-www-form-urlencoded";
    private static String url;
    private static WaPiConfig config;
    private static Path settings;

    @BeforeAll
    static void startServer(@TempDir Path dir) throws Exception {
        settings = dir.resolve("wa-pi.properties");
        config = new WaPiConfig(new String[] {"-c", settings.toString(), "meter=4", "SmartPi"});
        WaConfig.setConfigProvider(config);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new WaPiWebServer(config, port, false, new ComitUpService()).start();
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        url = "http://localhost:" + port;
        // the board is absent here: its driver is made in mock mode before any command
        IWattMeterSerialReader.getInstance().setMockMode(IWattMeterDriver.MOCK_MODE_INFO);
    }

    private static String get(String path) throws Exception {
        return Hosts.http("GET", url + path, null, null);
    }

    private static String post(String path, String form) throws Exception {
        return Hosts.http("POST", url + path, FORM, form);
    }

    @Test
    void rootAnswersTheBanner() throws Exception {
        assertEquals("200 Watt Analytics - SmartPi REST APIs!", get("/"));
    }

    @Test
    void connectTakesMultipartAndUrlEncodedCredentials() throws Exception {
        String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"ssid\"\r\n\r\nHomeNet\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"password\"\r\n\r\nsecret pw\r\n--XyZ--\r\n";
        assertEquals("200 {\"id\":0,\"message\":\"ok\"}", Hosts.http("POST", url + "/connect", "multipart/form-data; boundary=XyZ", multipart));
        assertEquals("200 {\"id\":0,\"message\":\"ok\"}", post("/connect", "ssid=HomeNet&password=secret+pw"));
        assertEquals("400 {\"id\":0,\"message\":\"error: missing parameter: password\"}", post("/connect", "ssid=HomeNet"));
        assertTrue(get("/connect").startsWith("405 "));
    }

    @Test
    void meterMqttStoresTheSettings() throws Exception {
        String answer = post("/meterMqtt", "mqttSystem=DEV&mqttBroker=localhost&mqttPort=1885&mqttUser=wa&mqttPassword=pw"
                + "&mqttPasswordIotHub=&meterId=4&meterType=SmartPi&apiKey=test-api-key&meterAccess=");
        assertEquals("200 {\"id\":0,\"message\":\"ok\"}", answer);
        String stored = Files.readString(settings);
        assertTrue(stored.contains("mqttBroker=localhost") && stored.contains("mqttPort=1885") && stored.contains("environment=DEV"));
        assertFalse(stored.contains("test-api-key"));
        assertEquals("test-api-key", new WaPiConfig(new String[] {"-c", settings.toString()}).getApiKey());
        assertTrue(post("/meterMqtt", "meterId=4&meterAccess=new%0Asecond").startsWith("500 {\"message\":\"meterAccess must not contain a line break\""));
    }

    @Test
    void statusAndMessagesShowTheStatusReports() throws Exception {
        WaPiStatusService.setStatus(WaPiStatus.UP, "startup completed");
        String status = get("/status");
        assertTrue(status.startsWith("200 {\"productName\":\"SmartPi\""), status);
        assertTrue(status.contains("\"message\":{\"status\":\"UP\",\"message\":\"startup completed\""), status);
        assertTrue(get("/messages").contains("startup completed"));
        assertEquals("200 \"deleted\"", Hosts.http("DELETE", url + "/messages", null, null));
        assertEquals("200 []", get("/messages"));
    }

    @Test
    void goEChargerEmulation() throws Exception {
        assertEquals("200 {\"alw\":false,\"car\":3,\"eto\":22,\"amp\":6}", get("/api/status"));
        assertEquals("200 \"\"", get("/api/mqtt?alw=1"));
    }

    @Test
    void unhandledMethodAndFailingHandlerAnswerTheErrorDtos() throws Exception {
        assertEquals("405 {\"message\":\"Unallowed or unhandled Method called.\",\"cause\":\"Call error\"}",
                Hosts.http("POST", url + "/status", FORM, "x=1"));
        String failed = post("/meterMqtt", "mqttPort=not-a-number");
        assertTrue(failed.startsWith("500 {\"message\":\"For input string: \\\"not-a-number\\\"\",\"cause\":\"NumberFormatException\""), failed);
    }

    @Test
    void wifiListAndResetGoThroughComitup() throws Exception {
        assertTrue(get("/wifiList").contains("{\"ssid\":\"HomeNet\",\"strength\":\"78\",\"security\":\"encrypted\"}"));
        post("/connect", "ssid=Guest&password=guest-pw");
        assertEquals("200 {\"id\":0,\"message\":\"ok\"}", get("/reset"));
        Thread.sleep(2500);
        assertEquals("CONNECTED", new ComitUpService().state());
    }

    @Test
    void iWattMeterBoardCommands() throws Exception {
        IWattMeterSerialReader board = IWattMeterSerialReader.getInstance();
        board.setMockMode(IWattMeterDriver.MOCK_MODE_INFO);
        assertEquals("200 {\"ctDirectionL1\":1,\"ctDirectionL2\":1,\"ctDirectionL3\":1,\"ctDirectionN\":1}", get("/ctDirection"));
        assertEquals("200 {\"ctType\":0,\"ctConfig\":\"50A_0.33V\"}", get("/ctType"));
        assertEquals("200 {\"ctMultiply\":1.0}", get("/ctMultiply"));

        board.setMockMode(IWattMeterDriver.MOCK_MODE_CT_STATUS);
        assertEquals("200 {\"id\":0,\"message\":\"ok\"}", post("/ctDirection", "ctDirectionL1=1"));
        assertTrue(board.getReadPowerData());
        board.setMockMode(IWattMeterDriver.MOCK_MODE_CT_TYPE);
        assertEquals("200 {\"id\":0,\"message\":\"ok\"}", post("/ctType", "ctType=2"));
        board.setMockMode(IWattMeterDriver.MOCK_MODE_CT_MULTIPLY);
        assertEquals("200 {\"id\":0,\"message\":\"ok\"}", post("/ctMultiply", "ctMultiply=2.5"));
        assertEquals("200 {\"id\":1,\"message\":\"error: unsupported CT multiply value\"}", post("/ctMultiply", "ctMultiply=0"));
        board.setMockMode(IWattMeterDriver.MOCK_MODE_POWER_OFF_ON);
        assertEquals("200 {\"status\":0,\"message\":\"ok\"}", get("/powerOffOn"));
    }

    @Test
    @Order(1) // before any /connect
    void testConnectNeedsWifiAndBrokerThenAsksTheBoard() throws Exception {
        assertTrue(get("/testConnect").contains("missing Wi-Fi or MQTT parameters"));
        IWattMeterSerialReader.getInstance().setMockMode(IWattMeterDriver.MOCK_MODE_WIFI_MQTT);
        post("/connect", "ssid=HomeNet&password=pw");
        post("/meterMqtt", "mqttBroker=localhost&mqttPort=1885&mqttUser=wa&mqttPassword=pw&meterId=4&meterAccess=");
        assertEquals("200 {\"code\":0,\"message\":\"ok\"}", get("/testConnect"));
    }
}
