package com.brarano.pi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarano.base.persistence.MeterType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaPiConfigTest {

    @Test
    void argumentsAreWrittenToTheSettingsFileWithSecretsEncrypted(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("wa-pi.properties");
        WaPiConfig config = new WaPiConfig(new String[] {"-c", file.toString(), "meter=42", "iWattController", "loxoneAccess=admin:pw"});
        config.setApiKey("key-1");
        config.store();

        String stored = Files.readString(file);
        assertTrue(stored.contains("meterId=42"));
        assertTrue(stored.contains("meterType=iWattController"));
        assertFalse(stored.contains("key-1"));
        assertFalse(stored.contains("admin:pw"));

        WaPiConfig reread = new WaPiConfig(new String[] {"-c", file.toString(), "unknownArgument"});
        assertEquals(42, reread.getMeterId());
        assertEquals(MeterType.iWattController, reread.getMeterType());
        assertEquals("key-1", reread.getApiKey());
        assertEquals("admin:pw", reread.getLoxoneAccess());
    }

    @Test
    void meterThatTheBackendDoesNotKnowHasNoHubMeters(@TempDir Path dir) throws Exception {
        WaPiConfig config = new WaPiConfig(new String[] {"-c", dir.resolve("wa-pi.properties").toString(), "meter=99"});
        config.setEnvironment("DEV");
        config.setApiKey(Hosts.API_KEY);
        WaPiMeterCache.init(config);
        assertTrue(WaPiMeterCache.getInstance().getHubMeters(99).isEmpty());
    }

    @Test
    void meterThatIsNoNumberFailsTheStart(@TempDir Path dir) {
        assertThrows(NumberFormatException.class,
                () -> new WaPiConfig(new String[] {"-c", dir.resolve("wa-pi.properties").toString(), "meter=abc"}));
    }

    @Test
    void defaultsAndBrokerPortRules(@TempDir Path dir) throws Exception {
        WaPiConfig config = new WaPiConfig(new String[] {"-c", dir.resolve("wa-pi.properties").toString(), "meter=7"});
        assertEquals(MeterType.SmartPi, config.getMeterType());
        assertEquals(-1, config.getMqttPort());
        config.setMqttPort(1883);
        assertEquals(8883, config.getMqttPort());
        config.setMqttPort(1885);
        assertEquals(1885, config.getMqttPort());
        assertEquals("mqtt://null:null@null:1885", config.getMqttUrl());
    }
}
