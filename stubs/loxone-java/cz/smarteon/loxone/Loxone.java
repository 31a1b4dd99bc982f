/*
 * Stand-in for the loxone-java library (cz.smarteon:loxone-java), which the registry does not
 * serve: only the members that LoxoneController and LoxoneRelay call, talking HTTP and JSON to the
 * Miniserver stand-in stubs/loxone_miniserver.py.
 */
package cz.smarteon.loxone;

import com.google.gson.JsonParser;
import cz.smarteon.loxone.app.Control;
import cz.smarteon.loxone.app.LoxoneApp;
import cz.smarteon.loxone.app.LoxoneAppListener;
import cz.smarteon.loxone.message.ControlCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Loxone {
    private final LoxoneEndpoint endpoint;
    private final String authorization;
    final String visuPassword;
    volatile boolean eventsEnabled = false;
    private final LoxoneWebSocket webSocket = new LoxoneWebSocket(this);
    private final List<LoxoneAppListener> appListeners = new CopyOnWriteArrayList<>();
    private LoxoneApp app;

    public Loxone(LoxoneEndpoint endpoint, String user, String password, String visuPassword) {
        this.endpoint = endpoint;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.visuPassword = visuPassword;
    }

    /**
     * Logs in and loads the structure file; a wrong user or password throws.
     */
    public void start() {
        // The stub fetches LoxAPP3.json with a plain HTTP GET and Basic authorization, while the
        // real library opens a WebSocket, authenticates there and loads the structure file over
        // it.
        app = new LoxoneApp(JsonParser.parseString(get("data/LoxAPP3.json", null)).getAsJsonObject());
        for (LoxoneAppListener listener : appListeners) {
            listener.onLoxoneApp(app);
        }
    }

    public void stop() {
        // The stub only shuts down the command executor, so later sendCommand calls throw
        // RejectedExecutionException; the real library closes its WebSocket connection.
        webSocket.executor.shutdown();
    }

    public LoxoneApp app() {
        return app;
    }

    public LoxoneWebSocket webSocket() {
        return webSocket;
    }

    public void setEventsEnabled(boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    public void registerLoxoneAppListener(LoxoneAppListener listener) {
        appListeners.add(listener);
    }

    public void sendControlOn(Control control) {
        send(control, "on");
    }

    public void sendControlOff(Control control) {
        send(control, "off");
    }

    private void send(Control control, String command) {
        ControlCommand<?> controlCommand = ControlCommand.genericControlCommand(control.getUuid().toString(), command);
        if (control.isSecured()) {
            webSocket.sendSecureCommand(controlCommand);
        } else {
            webSocket.sendCommand(controlCommand);
        }
    }

    String get(String path, String visuPassword) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + endpoint.address + ":" + endpoint.port + "/" + path).openConnection();
            connection.setRequestProperty("Authorization", authorization);
            if (visuPassword != null) {
                connection.setRequestProperty("X-Visu-Password", visuPassword);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("Miniserver answered " + connection.getResponseCode() + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
