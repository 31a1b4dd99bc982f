/*
 * Stand-in for the loxone-java library (cz.smarteon:loxone-java), which the registry does not
 * serve: only the members that LoxoneController and LoxoneRelay call, talking HTTP and JSON to the
 * Miniserver stand-in stubs/loxone_miniserver.py.
 */
package cz.smarteon.loxone.message;

import cz.smarteon.loxone.LoxoneUuid;

/** A new value of a state, addressed by the state's uuid. */
public class ValueEvent {
    private final LoxoneUuid uuid;
    private final double value;

    public ValueEvent(LoxoneUuid uuid, double value) {
        this.uuid = uuid;
        this.value = value;
    }

    public LoxoneUuid getUuid() {
        return uuid;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ValueEvent{uuid=" + uuid + ", value=" + value + "}";
    }
}
