/*
 * Logs in to the backend of environment DEV with credentials taken from system properties, first
 * 50 times with a wrong password and then with the right one, and reads the newest power reading
 * of two meters.
 */
package com.brarano.base.spring.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.brarano.base.spring.domain.PowerReactive;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Against the backend stand-in of stubs/, which environment DEV names. */
class WaWebBackRestAccessTest {

    @Test
    void loginThenNewestPowerReading() throws Exception {
        WaWebBackRestAccess backend = new WaWebBackRestAccess() {};
        System.setProperty("rest.access.dev.user", "junit@example.com");
        System.setProperty("rest.access.dev.pw", "wrong");
        for (int i = 0; i < 50; i++) { // as many as the pool holds: each refusal gives its connection back
            assertEquals("HttpError: 401", assertThrows(Exception.class, () -> backend.authenticate("DEV")).getMessage());
        }

        System.setProperty("rest.access.dev.pw", "junit-secret");
        // The timeout catches a login that hangs because the refused attempts kept their
        // connections.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> backend.authenticate("DEV"));
        // A successful login stores a token of 32 characters.
        assertEquals(32, WaWebBackRestAccess.getAuthToken().length());

        PowerReactive newest = backend.getCurrentPower("DEV", 1, 60000);
        assertEquals(20f, newest.getVar1());
        assertEquals(22f, newest.getVar3());
        // For meter 4 no reading comes back, which gives null.
        assertNull(backend.getCurrentPower("DEV", 4, 60000));
    }
}
