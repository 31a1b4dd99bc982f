/*
 * Base error payload holding a public cause and message pair.
 */
package com.brarano.pi.http;

public class ErrorDTO {
    public String message;
    public String cause;

    public ErrorDTO(String cause, String message) {
        this.cause = cause;
        this.message = message;
    }
}
