/*
 * Switches one relay output of a networked I/O module over HTTP. setState sends a GET to /doxset
 * with the 1-based relay number and 0 or 1, then checks the JSON reply. Only a confirmed reply
 * updates the twin and real state and publishes a PowerSingleEvent over MQTT. Static init must run
 * first, because the event uses its meter id and client.
 */
package com.brarano.pi.pv;

import com.google.gson.Gson;
import com.brarano.base.event.PowerSingleEvent;
import com.brarano.base.persistence.MeterCategory;
import com.brarano.base.spring.IWaMqttClient;
import com.brarano.base.spring.WaLogger;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.base.spring.domain.Relay;
import com.brarano.base.spring.domain.Switch;
import com.brarano.base.spring.pv.DeviceTwin;

import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

public class IonoRelay extends GenericRelay {


    private static final WaLogger logger = new WaLogger(IonoRelay.class);
    private HttpClient httpClient = new HttpClient( new MultiThreadedHttpConnectionManager());
    /**
     * Static, so every relay instance reports under the same meter and MQTT client.
     */
    private static long meter;
    private static IWaMqttClient mqttHost;

    public static void init(long meterId, IWaMqttClient sender) {
        meter = meterId;
        mqttHost = sender;
    }

    public IonoRelay(Switch switc, Relay relay, DeviceTwin deviceTwin) {
        super(switc,relay,deviceTwin);
        // Applying the twin's default state here can already send a request and an event, unless
        // the relay is in manual mode.
        setState(getDeviceTwin().getDefaultState());
    }

    @Override
    public void setState(boolean state) {
        if (isModeManual()) {
            logger.warn("setState({}) ignore in MAN mode", state);
            return;
        }

        // realState null means unknown, so the first call always sends. For example, relay index 0
        // switched on requests params=1,1.
        if (realState == null || realState.booleanValue() != state) {
            int value = state ? 1 : 0;
            String url = "http://" + getSwitch().getIp() + "/doxset?params="+(getRelayNumber()+1)+","+value;
            HttpMethod httpGet = new GetMethod(url);
            try {
                httpClient.executeMethod(httpGet);
                if (httpGet.getStatusCode() == 200) {
                    String json = IOUtils.toString(httpGet.getResponseBodyAsStream(), StandardCharsets.UTF_8.name());
                    Gson gson = new Gson();
                    DoxSetResult result = gson.fromJson(json, DoxSetResult.class);
                    // Both a connected reply and an echoed value are required. Otherwise state is
                    // left unchanged, so the next call with the same state tries again.
                    if (result.connected && result.return_value == value) {
                        logger.info("relay={} setState({}) OK result connected={} return_value={}", getRelayNumber(), state ? "ON" : "OFF", result.connected, result.return_value);
                        twinState = state;
                        realState = state;
                        sendSwitchEvent(state);
                    } else {
                        logger.error("setState({}) FAILED result connected={} return_value={}", url, result.connected, result.return_value);
                    }
                }
                else {
                    logger.error("setState({}) FAILED httpCode={}", url, httpGet.getStatusCode());
                }
            } catch (Exception e) {
                logger.error("setState({}) FAILED {}", state, e.getMessage());
                e.printStackTrace();
            } finally {
                // Returns the connection to the manager whether the request succeeded or not.
                httpGet.releaseConnection();
            }
        }
    }

    /**
     * Builds the event from the current time in milliseconds, the device's temperature and state
     * string, and category Usage, leaving the other fields null.
     */
    private void sendSwitchEvent(boolean state) {
        long ts = System.currentTimeMillis();
        Float temp = getDeviceTwin().getTwinTemp();
        PowerSingleEvent pwrs = new PowerSingleEvent(ts, meter, getSwitch().getSwitch(), getRelayNr(), null, null,
                null, temp, getStateString(), null, MeterCategory.Usage);

        mqttHost.send(WaMqttClient.Topic.POWER, pwrs);
        logger.info("event sent {}", pwrs.toString());
    }


    @Override
    public String getRelaySelector() {
        return switc.getSelector() + "-" + relay.getRelay();
    }

    /**
     * Gson fills these fields by name and ignores other reply fields; a missing field keeps false
     * or 0, which setState treats as failure.
     */
    public class DoxSetResult {
        /*{"id":"relay",
"method":"logic",
"name":"doxset",
"source":"app",
"state":"set",
"connected":true,
"return_value":1}*/
        int return_value;
        String id;
        String name;
        boolean connected;
    }

}
