/*
 * Stand-in for the loxone-java library (cz.smarteon:loxone-java), which the registry does not
 * serve: only the members that LoxoneController and LoxoneRelay call, talking HTTP and JSON to the
 * Miniserver stand-in stubs/loxone_miniserver.py.
 */
package cz.smarteon.loxone;

public class LoxoneEndpoint {
    final String address;
    final int port;

    public LoxoneEndpoint(String address, int port) {
        this.address = address;
        this.port = port;
    }
}
