/*
 * Converts ZonedDateTime fields to and from JSON strings for Gson.
 */
package com.zallavik.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Reads and writes dates as ISO-8601 text; null stays null.
 */
public class ZonedDateTimeAdapter extends TypeAdapter<ZonedDateTime> {

    @Override
    public void write(JsonWriter out, ZonedDateTime value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Writes the offset but not a region id, so a value read back carries only its offset
            // as its zone.
            out.value(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value));
        }
    }

    @Override
    public ZonedDateTime read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Text without an offset fails to parse and throws DateTimeParseException.
        return ZonedDateTime.parse(in.nextString());
    }
}
