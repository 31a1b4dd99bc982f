/*
 * Jackson serializer that writes a java.sql.Time as a 12-hour clock string with an AM/PM marker
 * rather than as a number; Relay attaches it to its three time getters through @JsonSerialize.
 */
package com.brarano.base.spring.domain;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.sql.Time;
import java.text.SimpleDateFormat;

public class CustomTimeSerializer extends StdSerializer<Time> {

    /**
     * Pattern hh:mm:ss a, e.g. 14:05:09 becomes 02:05:09 PM in an English locale; the JVM default
     * time zone and locale apply.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss a");

    public CustomTimeSerializer() {
        this(null);
    }

    public CustomTimeSerializer(Class t) {
        super(t);
    }

    @Override
    public void serialize(Time time, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException {
        String text;
        // one formatter serves every call, and SimpleDateFormat must not be used by two threads at once
        synchronized (formatter) {
            text = formatter.format(time);
        }
        generator.writeString(text);
    }
}
