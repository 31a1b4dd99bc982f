/*
 * Stand-in for the loxone-java library (cz.smarteon:loxone-java), which the registry does not
 * serve: only the members that LoxoneController and LoxoneRelay call, talking HTTP and JSON to the
 * Miniserver stand-in stubs/loxone_miniserver.py.
 */
package cz.smarteon.loxone.message;

/** The reply of the Miniserver to a command: the control it addressed, its code and value. */
public class LoxoneMessage {
    private final String control;
    private final int code;
    private final JsonValue value;

    public LoxoneMessage(String control, int code, JsonValue value) {
        this.control = control;
        this.code = code;
        this.value = value;
    }

    public JsonValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "LoxoneMessage{control=" + control + ", code=" + code + ", value=" + value + "}";
    }
}
