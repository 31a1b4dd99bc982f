/*
 * Talks to the Comitup service over the system D-Bus, from the command line and from other code.
 * Each public call opens its own connection to the system bus socket, binds the remote object and
 * makes exactly one remote call. It then logs the result at warn level and disconnects in a
 * finally block, so no connection outlives a call. main maps its first argument to one of these
 * calls. On a D-Bus error the stack trace is printed and the method returns its default: null,
 * nothing, or UNKNOWN for state.
 */
package com.brarano.pi;

import com.google.gson.Gson;

import java.util.Map;

import org.freedesktop.dbus.Tuple;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComitUpService {

    @SuppressWarnings("FieldCanBeLocal")
    private static final Logger LOGGER = LoggerFactory.getLogger(ComitUpService.class);



    /**
     * The interface name binds these methods to the remote service. The method names must match
     * the remote ones exactly, which is why they keep underscores.
     */
    @DBusInterfaceName(value = "com.github.davesteele.comitup")
    public interface ComitUpDbusInterface extends DBusInterface {

        public Map<String, String> get_info();


        public void delete_connection();

        /**
         * Returns a pair of strings; state() uses the first as the state name and only logs the
         * second.
         */
        public DbusTuple<String, String> state();

        public void connect(String ssid, String password);

        public Map<String, String>[] access_points();

    }

    /**
     * DBUS-Tuple and its values as declared in response from server.
     */
    public static final class DbusTuple<A, B> extends Tuple {
        @SuppressWarnings("FieldCanBeLocal")
        public final A a;
        @SuppressWarnings("FieldCanBeLocal")
        public final B b;

        public DbusTuple(A a, B b) {
            this.a = a;
            this.b = b;
        }
    };


    /**
     * The first argument selects the action, and an unknown one does nothing. For state and
     * get_info, main drops the return value, so their log lines are the only output.
     */
    public static void main(String[] args) {

        if (args.length == 0) {
            System.out.println("Error: missing parameter on command line.");
            System.out.println("Parameters:");
            System.out.println("  get_info - returns information about the current Comitup service");
            System.out.println("  access_points - prints a list of visible access points");
            System.out.println("  delete - deletes the active connection");
            System.out.println("  connect <SSID> [Password] - creates a new connection and attempts to connect to it (password can be empty)");
            return;
        }

        ComitUpService comitUpService = new ComitUpService();


        if ("state".equals(args[0])) {
            comitUpService.state();

        } else if ("get_info".equals(args[0])) {
            comitUpService.getInfo();
        } else if ("access_points".equals(args[0])) {
            // Gson turns the array of maps into a JSON array of objects; a null result after a
            // D-Bus error prints null.
            Map<String, String>[] resultAP = comitUpService.accessPoints();

            Gson gson = new Gson();
            String jsonResult = gson.toJson(resultAP);
            System.out.println(jsonResult);

        } else if ("delete".equals(args[0])) {
            comitUpService.deleteConnection();

        } else if ("connect".equals(args[0])) {
            // connect needs an SSID. With only the SSID given, the password is empty, and
            // arguments after the password are ignored.
            if (args.length == 1) {
                System.out.println("Error: missing SSID parameter");
            } else if (args.length == 2) {
                comitUpService.connect(args[1], "");
            } else {
                comitUpService.connect(args[1], args[2]);
            }
        }
    }

    /**
     * Bus name and object path of the service; the returned proxy forwards each interface call
     * over conn.
     */
    private ComitUpDbusInterface getRemoteObject(DBusConnection conn) throws DBusException {
        return conn.getRemoteObject(
                "com.github.davesteele.comitup",
                "/com/github/davesteele/comitup",
                ComitUpDbusInterface.class);
    }

    private DBusConnection createDbusConnection() throws DBusException {
        // Connects to the system bus through its socket path, not to a session bus.
        return DBusConnection.getConnection("unix:path=/var/run/dbus/system_bus_socket");
    }

    /**
     * Closes a connection that createDbusConnection opened, also when the remote call failed.
     */
    private void disconnect(DBusConnection conn) {
        // The null check covers a failure while opening the connection, when conn was never
        // assigned.
        if (conn != null) {
            LOGGER.warn("closing connection");
            conn.disconnect();
        }
    }



    /**
     * Get information about the current Comitup service.
     */
    public Map<String, String> getInfo() {

        // Stays null if opening the connection or the remote call fails.
        Map<String, String> result = null;

        DBusConnection conn = null;
        try {
            final String jsonResult;
            LOGGER.warn("getting dbus-connection");
            conn = createDbusConnection();
            LOGGER.warn("getting remote object");
            ComitUpDbusInterface remoteObject = getRemoteObject(conn);

            LOGGER.warn("calling get_info()");
            result = remoteObject.get_info();

            Gson gson = new Gson();
            jsonResult = gson.toJson(result);
            LOGGER.warn("result: " + jsonResult);
        } catch (DBusException De) {
            De.printStackTrace();
        } finally {
            disconnect(conn);
        }

        return result;
    }

    /**
     * Get a list of visible access points.
     */
    public Map<String, String>[] accessPoints() {

        Map<String, String>[] result = null;

        DBusConnection conn = null;
        try {
            final String jsonResult;
            LOGGER.warn("getting dbus-connection");
            conn = createDbusConnection();
            LOGGER.warn("getting remote object");
            ComitUpDbusInterface remoteObject = getRemoteObject(conn);

            LOGGER.warn("calling access_points()");
            // Each map describes one visible access point.
            result = remoteObject.access_points();

            Gson gson = new Gson();
            jsonResult = gson.toJson(result);
            LOGGER.warn("result: " + jsonResult);
        } catch (DBusException De) {
            De.printStackTrace();
        } finally {
            disconnect(conn);
        }

        return result;
    }

    /**
     * Deletes the active connection.
     */
    public void deleteConnection() {
        DBusConnection conn = null;
        try {
            LOGGER.warn("getting dbus-connection");
            conn = createDbusConnection();
            LOGGER.warn("getting remote object");
            ComitUpDbusInterface remoteObject = getRemoteObject(conn);


            LOGGER.warn("calling delete_connection()");

            LOGGER.warn("deleting active connection");
            remoteObject.delete_connection();


        } catch (DBusException De) {
            De.printStackTrace();
        } finally {
            disconnect(conn);
        }
    }

    /**
     * Creates a new connection and attempts to connect to it.
     * @param ssid SSID to connect to
     * @param password Password for the network. Can be empty ("") if the network does not require a password.
     */
    public void connect(String ssid, String password) {
        DBusConnection conn = null;
        try {
            LOGGER.warn("getting dbus-connection");
            conn = createDbusConnection();
            LOGGER.warn("getting remote object");
            ComitUpDbusInterface remoteObject = getRemoteObject(conn);


            LOGGER.warn("calling connect()");

            LOGGER.warn("connecting to " + ssid);
            remoteObject.connect(ssid, password);

        } catch (DBusException De) {
            De.printStackTrace();
        } finally {
            disconnect(conn);
        }
    }

    /**
     * Gets the current connection state.
     * @return the state reported by Comitup, or UNKNOWN on a D-Bus error
     */
    public String state() {

        // Returned unchanged when opening the connection or the remote call fails.
        String result = "UNKNOWN";

        DBusConnection conn = null;
        try {

            LOGGER.warn("getting dbus-connection");
            conn = createDbusConnection();
            LOGGER.warn("getting remote object");
            ComitUpDbusInterface remoteObject = getRemoteObject(conn);


            LOGGER.warn("calling state()");
            DbusTuple<String, String> state = remoteObject.state();
            // Only the first tuple element is returned.
            result = state.a;
            LOGGER.warn(state.a+" "+state.b);

        } catch (DBusException | DBusExecutionException De) {
            De.printStackTrace();
        } finally {
            disconnect(conn);
        }
        return result;
    }

    /**
     * Checks if the Comitup service is in HOTSPOT state.
     * @return true if the current state is HOTSPOT
     */
    public boolean isHotspotState() {
        // Uses a case-sensitive exact match, so UNKNOWN from a failed call gives false.
        String state = state();
        return "HOTSPOT".equals(state);
    }

}
