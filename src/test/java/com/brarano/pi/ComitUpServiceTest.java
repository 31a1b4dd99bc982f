/*
 * Runs the comitup command-line program with various arguments and checks its console output.
 * Through a ComitUpService instance it then checks that connect and delete move the Wi-Fi state
 * between connected and hotspot.
 */
package com.brarano.pi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The comitup client program against the comitup stand-in on the system bus. */
class ComitUpServiceTest {

    private static String run(String... args) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer while main runs; autoflush sends each println into it
        // at once.
        System.setOut(new PrintStream(out, true));
        try {
            ComitUpService.main(args);
        } finally {
            // System.out is restored even when main throws, so later output reaches the console
            // again.
            System.setOut(console);
        }
        return out.toString();
    }

    @Test
    void commandsReachComitup() {
        assertTrue(run().contains("Error: missing parameter on command line."));
        assertEquals("Error: missing SSID parameter", run("connect").trim());
        assertTrue(run("access_points").contains("{\"ssid\":\"Guest\",\"strength\":\"41\",\"security\":\"unencrypted\"}"));

        ComitUpService comitUp = new ComitUpService();
        assertEquals("1.38", comitUp.getInfo().get("version"));
        run("connect", "HomeNet", "secret");
        assertEquals("CONNECTED", comitUp.state());
        assertFalse(comitUp.isHotspotState());
        run("delete");
        assertTrue(comitUp.isHotspotState());
        // Guest is listed as unencrypted, so it is joined with the SSID alone.
        run("connect", "Guest");
        assertEquals("CONNECTED", comitUp.state());
    }
}
