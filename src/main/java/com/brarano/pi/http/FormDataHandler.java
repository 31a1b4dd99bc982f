/*
 * Gives POST handlers the parts of a multipart/form-data body. handlePost reads the whole body
 * when the Content-Type names that type, parses it into MultiPart entries of content type, name
 * and value, and passes the list to the subclass's handle; any other body passes null. GET, DELETE
 * and other methods still go through RequestHandler's dispatch.
 */
package com.brarano.pi.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles POST with the parts of a multipart/form-data body; any other body gives null parts.
 */
public abstract class FormDataHandler extends RequestHandler {

    public static class MultiPart {
        public String contentType;
        public String name;
        public String value;
    }

    /**
     * The name must follow a semicolon or blank, so filename="..." in the same header is not taken
     * as the name.
     */
    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

    public abstract void handle(HttpExchange exchange, List<MultiPart> parts) throws IOException;

    @Override
    public void handlePost(HttpExchange exchange) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        List<MultiPart> parts = null;
        if (contentType != null && contentType.contains("multipart/form-data")) {
            parts = parse(exchange.getRequestBody().readAllBytes(), contentType);
        }
        handle(exchange, parts);
    }

    /**
     * Each part sits between "--boundary" lines: its headers, an empty line, then its value.
     * ISO-8859-1 keeps every byte, so a value is turned back into UTF-8 text at the end.
     */
    private static List<MultiPart> parse(byte[] body, String contentType) {
        // The boundary is all text after boundary= with its quotes removed, prefixed by two
        // dashes; boundary=abc gives --abc.
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        List<MultiPart> parts = new ArrayList<>();
        for (String section : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
            int headerEnd = section.indexOf("\r\n\r\n");
            // The preamble and the closing -- after the last boundary have no blank line and are
            // skipped here.
            if (headerEnd < 0) {
                continue;
            }
            MultiPart part = new MultiPart();
            // trim drops the CRLF that ends the boundary line, so the first header line is not
            // empty.
            for (String header : section.substring(0, headerEnd).trim().split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(13).trim();
                } else if (lower.startsWith("content-disposition:")) {
                    Matcher name = NAME.matcher(header);
                    part.name = name.find() ? name.group(1) : null;
                }
            }
            String value = section.substring(headerEnd + 4);
            // The CRLF before the next boundary line belongs to the delimiter, not to the value.
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            part.value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            parts.add(part);
        }
        return parts;
    }
}
