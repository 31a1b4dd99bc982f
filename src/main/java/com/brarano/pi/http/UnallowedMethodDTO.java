/*
 * Error payload for unhandled methods, with fixed cause and message.
 */
package com.brarano.pi.http;

public class UnallowedMethodDTO extends ErrorDTO {
    public UnallowedMethodDTO() {
        super("Call error", "Unallowed or unhandled Method called.");
    }
}
