/*
 * Error payload for missing resources, with fixed cause and message.
 */
package com.brarano.pi.http;

public class NotFoundDTO extends ErrorDTO {
    public NotFoundDTO() {
        super("File Error", "404 - Not found.");
    }
}
