/*
 * Stand-in for the loxone-java library (cz.smarteon:loxone-java), which the registry does not
 * serve: only the members that LoxoneController and LoxoneRelay call, talking HTTP and JSON to the
 * Miniserver stand-in stubs/loxone_miniserver.py.
 */
package cz.smarteon.loxone;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import cz.smarteon.loxone.message.JsonValue;
import cz.smarteon.loxone.message.LoxoneMessage;
import cz.smarteon.loxone.message.ValueEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each command on its own thread, hands the reply to the command listeners and every state
 * value of the reply that changed to the event listeners as a ValueEvent.
 */
public class LoxoneWebSocket {
    private final Loxone loxone;
    private final List<LoxoneEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<CommandResponseListener<?>> commandListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Double> stateValues = new ConcurrentHashMap<>();
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    LoxoneWebSocket(Loxone loxone) {
        this.loxone = loxone;
    }

    public void registerListener(LoxoneEventListener listener) {
        eventListeners.add(listener);
    }

    public void registerListener(CommandResponseListener<?> listener) {
        commandListeners.add(listener);
    }

    public void sendCommand(Command<?> command) {
        executor.submit(() -> send(command, null));
    }

    public void sendSecureCommand(Command<?> command) {
        executor.submit(() -> send(command, loxone.visuPassword));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void send(Command command, String visuPassword) {
        try {
            // Each command is sent as an HTTP GET of jdev/sps/io/ plus the command rather than as
            // a WebSocket message, and a failure is only printed to stderr.
            JsonObject reply = JsonParser.parseString(loxone.get("jdev/sps/io/" + command.getCommand(), visuPassword)).getAsJsonObject();
            JsonObject ll = reply.getAsJsonObject("LL");
            LoxoneMessage message = new LoxoneMessage(ll.get("control").getAsString(), ll.get("Code").getAsInt(), new JsonValue(ll.get("value")));
            for (CommandResponseListener listener : commandListeners) {
                if (listener.accepts(LoxoneMessage.class)) {
                    listener.onCommand(command, message);
                }
            }
            // Value events come only from the states in command replies, and only for changed
            // values, while the real library gets state updates pushed by the Miniserver.
            if (loxone.eventsEnabled && reply.has("states")) {
                for (Map.Entry<String, JsonElement> state : reply.getAsJsonObject("states").entrySet()) {
                    double value = state.getValue().getAsDouble();
                    Double old = stateValues.put(state.getKey(), value);
                    if (old == null || old != value) {
                        for (LoxoneEventListener listener : eventListeners) {
                            listener.onEvent(new ValueEvent(new LoxoneUuid(state.getKey()), value));
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("loxone command " + command.getCommand() + " failed: " + e);
        }
    }
}
