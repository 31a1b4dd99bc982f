package com.brarano.pi.pv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarano.base.spring.WaConfig;
import com.brarano.base.spring.WaMqttClient;
import com.brarano.base.spring.domain.Device;
import com.brarano.base.spring.domain.Switch;
import com.brarano.base.spring.pv.DeviceTwinCache;
import com.brarano.pi.Hosts;
import com.google.gson.Gson;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LoxoneController and LoxoneRelay against the Miniserver stand-in on port 8094. */
class LoxoneControllerTest {
    private static final Gson GSON = new Gson();
    private static WaMqttClient sender;
    private static Hosts.Messages cloud;

    @BeforeAll
    static void connect() throws Exception {
        WaConfig.setSystemType(WaConfig.SystemType.PI, 5);
        sender = WaMqttClient.getMqttClient();
        cloud = new Hosts.Messages(Hosts.CLOUD, "P/5");
    }

    @AfterAll
    static void close() throws Exception {
        cloud.close();
    }

    private static LoxoneRelay relay(String access, String selector) {
        LoxoneController.init(5, sender, access);
        Switch loxone = GSON.fromJson("{\"id\": 14, \"meter\": 5, \"brand\": \"Loxone\", \"switchType\": \"Loxone\", \"ip\": \"localhost:8094\", \"relayCount\": 1,"
                + " \"relays\": [{\"switchId\": 14, \"relay\": 0, \"device\": 105, \"mode\": \"AUTO\", \"priority\": \"A\", \"selector\": \"" + selector + "\"}]}", Switch.class);
        Device boiler = GSON.fromJson("{\"id\": 105, \"meter\": 5, \"name\": \"Bath boiler\", \"watt\": 1500.0, \"deviceType\": {\"id\": 5}}", Device.class);
        return new LoxoneRelay(loxone, loxone.getRelays().get(0), DeviceTwinCache.deviceTwinFactory(boiler, loxone.getRelays().get(0)));
    }

    @Test
    void relayIsBoundSwitchedAndFollowsTheMiniserver() throws Exception {
        LoxoneRelay relay = relay("admin:loxone-secret", "Bad/Intelligente");
        assertEquals("Intelligente Raumregelung", relay.getControl().getName());

        relay.setState(true);
        cloud.await(m -> m.contains("\"switch\":14, \"relay\":0") && m.contains("\"status\":\"ON\""), 10);
        assertTrue(relay.getState());
        relay.setState(false);
        cloud.await(m -> m.contains("\"switch\":14, \"relay\":0") && m.contains("\"status\":\"OFF\""), 10);

        // the poll every 10 s reads tempActual, which the stand-in holds at 47.5
        cloud.await(m -> m.contains("\"switch\":14, \"relay\":0") && m.contains("\"temp\":4750"), 15);
        assertEquals(47.5f, relay.getDeviceTwin().getTwinTemp());
    }

    @Test
    void wrongPasswordOrSelectorLeavesTheRelayUnbound() {
        assertNull(relay("admin:wrong", "Bad/Intelligente").getControl());

        LoxoneRelay bound = relay("admin:loxone-secret", "Kueche/Licht");
        assertNotNull(bound.getControl());
        LoxoneController controller = LoxoneController.getSingleton();
        assertNull(controller.findControl("Intelligente Raumregelung"));
        assertNull(controller.findControl("Keller/Licht"));
        assertNull(controller.findControl("Kueche/Heizung"));
        assertNull(controller.findControl(null));
    }
}
