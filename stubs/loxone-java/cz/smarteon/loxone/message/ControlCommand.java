/*
 * Stand-in for the loxone-java library (cz.smarteon:loxone-java), which the registry does not
 * serve: only the members that LoxoneController and LoxoneRelay call, talking HTTP and JSON to the
 * Miniserver stand-in stubs/loxone_miniserver.py.
 */
package cz.smarteon.loxone.message;

import cz.smarteon.loxone.Command;

public class ControlCommand<V> extends Command<LoxoneMessage> {
    private ControlCommand(String command) {
        super(command);
    }

    /** "<control>/<command>", e.g. "<uuid>/mode/5". */
    public static ControlCommand<JsonValue> genericControlCommand(String controlId, String command) {
        return new ControlCommand<>(controlId + "/" + command);
    }
}
