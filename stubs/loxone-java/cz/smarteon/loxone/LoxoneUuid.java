/*
 * Stand-in for the loxone-java library (cz.smarteon:loxone-java), which the registry does not
 * serve: only the members that LoxoneController and LoxoneRelay call, talking HTTP and JSON to the
 * Miniserver stand-in stubs/loxone_miniserver.py.
 */
package cz.smarteon.loxone;

public final class LoxoneUuid {
    private final String uuid;

    public LoxoneUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LoxoneUuid && uuid.equals(((LoxoneUuid) other).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid;
    }
}
