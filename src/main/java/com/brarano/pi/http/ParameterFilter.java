/*
 * Collects request parameters for later handlers. The raw query is decoded first, then an
 * x-www-form-urlencoded body, into one map that is stored as an exchange attribute before the
 * chain goes on. Only a form body is read here, so a multipart body stays unread for
 * FormDataHandler.
 */
package com.brarano.pi.http;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts the parameters of the query and of an x-www-form-urlencoded body into the exchange
 * attribute "parameters", as String values. A multipart body is left for FormDataHandler.
 */
public class ParameterFilter extends Filter {

    @Override
    public String description() {
        return "Parses the query and x-www-form-urlencoded parameters";
    }

    @Override
    public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
        Map<String, Object> parameters = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), parameters);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), parameters);
        }
        exchange.setAttribute("parameters", parameters);
        chain.doFilter(exchange);
    }

    private static void parse(String query, Map<String, Object> parameters) {
        if (query == null || query.isEmpty()) {
            return;
        }
        // A repeated key keeps its last value, and a body key replaces a query key of the same
        // name; a=1&a=2 gives a=2.
        for (String pair : query.split("&")) {
            // Limit 2 keeps any further = inside the value, and a pair without = maps to an empty
            // string.
            String[] param = pair.split("=", 2);
            String key = URLDecoder.decode(param[0], StandardCharsets.UTF_8);
            parameters.put(key, param.length > 1 ? URLDecoder.decode(param[1], StandardCharsets.UTF_8) : "");
        }
    }
}
