/*
 * Stand-in for the loxone-java library (cz.smarteon:loxone-java), which the registry does not
 * serve: only the members that LoxoneController and LoxoneRelay call, talking HTTP and JSON to the
 * Miniserver stand-in stubs/loxone_miniserver.py.
 */
package cz.smarteon.loxone;

import cz.smarteon.loxone.message.LoxoneMessage;

public interface CommandResponseListener<T extends LoxoneMessage> {
    enum State { CONSUMED, READ, IGNORED }

    State onCommand(Command<? extends T> command, T message);

    boolean accepts(Class clazz);
}
