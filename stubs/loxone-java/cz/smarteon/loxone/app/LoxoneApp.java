/*
 * Stand-in for the loxone-java library (cz.smarteon:loxone-java), which the registry does not
 * serve: only the members that LoxoneController and LoxoneRelay call, talking HTTP and JSON to the
 * Miniserver stand-in stubs/loxone_miniserver.py.
 */
package cz.smarteon.loxone.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import cz.smarteon.loxone.LoxoneUuid;

import java.util.HashMap;
import java.util.Map;

/** The structure file of the Miniserver: its controls and rooms by uuid. */
public class LoxoneApp {
    private final Map<LoxoneUuid, Control> controls = new HashMap<>();
    private final Map<LoxoneUuid, Room> rooms = new HashMap<>();

    public LoxoneApp(JsonObject structure) {
        for (Map.Entry<String, JsonElement> control : structure.getAsJsonObject("controls").entrySet()) {
            controls.put(new LoxoneUuid(control.getKey()), new Control(control.getKey(), control.getValue().getAsJsonObject()));
        }
        for (Map.Entry<String, JsonElement> room : structure.getAsJsonObject("rooms").entrySet()) {
            rooms.put(new LoxoneUuid(room.getKey()), new Room(room.getValue().getAsJsonObject().get("name").getAsString()));
        }
    }

    public Map<LoxoneUuid, Control> getControls() {
        return controls;
    }

    public Map<LoxoneUuid, Room> getRooms() {
        return rooms;
    }
}
