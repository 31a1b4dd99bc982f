/*
 * Dispatches an exchange by its HTTP method to one of three overridable methods; each answers 405
 * with UnallowedMethodDTO unless a subclass replaces it. Every reply goes through respond, which
 * writes JSON and closes the exchange. An exception from a handler is logged and answered with 500
 * and an ErrorDTO holding the exception's class name and message.
 */
package com.brarano.pi.http;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.brarano.base.spring.WaLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Routes GET, POST and DELETE to handleGet, handlePost and handleDelete. A method that a handler
 * does not override answers UnallowedMethodDTO, and an exception of a handler answers ErrorDTO.
 */
public abstract class RequestHandler implements HttpHandler {

    private static final WaLogger logger = new WaLogger(RequestHandler.class);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            switch (exchange.getRequestMethod()) {
                case "GET":
                    handleGet(exchange);
                    break;
                case "POST":
                    handlePost(exchange);
                    break;
                case "DELETE":
                    handleDelete(exchange);
                    break;
                // Methods such as PUT or HEAD get 405 as well.
                default:
                    unallowed(exchange);
            }
        } catch (Exception e) {
            logger.error("{} {} failed: {}", exchange.getRequestMethod(), exchange.getRequestURI(), e.toString());
            respond(exchange, new ErrorDTO(e.getClass().getSimpleName(), e.getMessage()), 500);
        }
    }

    public void handleGet(HttpExchange exchange) throws Exception {
        unallowed(exchange);
    }

    public void handlePost(HttpExchange exchange) throws Exception {
        unallowed(exchange);
    }

    public void handleDelete(HttpExchange exchange) throws Exception {
        unallowed(exchange);
    }

    private void unallowed(HttpExchange exchange) throws IOException {
        respond(exchange, new UnallowedMethodDTO(), 405);
    }

    /**
     * Writes the object as JSON with the given status code and closes the exchange.
     */
    protected void respond(HttpExchange exchange, Object response, int code) throws IOException {
        // The length is taken from the UTF-8 bytes rather than from the string, so the header
        // stays correct for multi-byte characters such as ü.
        byte[] body = new Gson().toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // Gson writes at least null or {}, so the length is never 0, which HttpServer would treat
        // as a chunked reply of unknown length.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
