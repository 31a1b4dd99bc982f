/*
 * Stand-in for the loxone-java library (cz.smarteon:loxone-java), which the registry does not
 * serve: only the members that LoxoneController and LoxoneRelay call, talking HTTP and JSON to the
 * Miniserver stand-in stubs/loxone_miniserver.py.
 */
package cz.smarteon.loxone;

import java.util.ArrayList;

/** The uuids of one state of a control. */
public class LoxoneUuids extends ArrayList<LoxoneUuid> {
}
