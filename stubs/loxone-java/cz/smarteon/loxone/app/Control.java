/*
 * Stand-in for the loxone-java library (cz.smarteon:loxone-java), which the registry does not
 * serve: only the members that LoxoneController and LoxoneRelay call, talking HTTP and JSON to the
 * Miniserver stand-in stubs/loxone_miniserver.py.
 */
package cz.smarteon.loxone.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import cz.smarteon.loxone.LoxoneUuid;
import cz.smarteon.loxone.LoxoneUuids;

import java.util.HashMap;
import java.util.Map;

public class Control {
    private final LoxoneUuid uuid;
    private final String name;
    private final LoxoneUuid room;
    private final boolean secured;
    private final Map<String, LoxoneUuids> states = new HashMap<>();

    Control(String uuid, JsonObject json) {
        this.uuid = new LoxoneUuid(uuid);
        this.name = json.get("name").getAsString();
        this.room = new LoxoneUuid(json.get("room").getAsString());
        this.secured = json.has("isSecured") && json.get("isSecured").getAsBoolean();
        for (Map.Entry<String, JsonElement> state : json.getAsJsonObject("states").entrySet()) {
            LoxoneUuids uuids = new LoxoneUuids();
            // The stub gives each state exactly one uuid, while the real library also reads states
            // that list several uuids.
            uuids.add(new LoxoneUuid(state.getValue().getAsString()));
            states.put(state.getKey(), uuids);
        }
    }

    public LoxoneUuid getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public LoxoneUuid getRoom() {
        return room;
    }

    public boolean isSecured() {
        return secured;
    }

    public Map<String, LoxoneUuids> getStates() {
        return states;
    }
}
