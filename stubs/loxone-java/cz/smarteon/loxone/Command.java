/*
 * Stand-in for the loxone-java library (cz.smarteon:loxone-java), which the registry does not
 * serve: only the members that LoxoneController and LoxoneRelay call, talking HTTP and JSON to the
 * Miniserver stand-in stubs/loxone_miniserver.py.
 */
package cz.smarteon.loxone;

import cz.smarteon.loxone.message.LoxoneMessage;

/** A command sent as the path below jdev/sps/io/ of the Miniserver. */
public class Command<T extends LoxoneMessage> {
    private final String command;

    protected Command(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
