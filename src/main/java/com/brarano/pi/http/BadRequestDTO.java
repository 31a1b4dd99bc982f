/*
 * Error payload for bad requests, with default or caller-supplied cause and message.
 */
package com.brarano.pi.http;

public class BadRequestDTO extends ErrorDTO {
    public BadRequestDTO() {
        super("Request Error", "Bad request. Check submitted data.");
    }

    public BadRequestDTO(String cause, String msg) {
        super(cause, msg);
    }

}
