/*
 * Turns a JSON text into a map of its top-level string fields, in document order. Text that is not
 * valid JSON, or that is not a JSON object, raises MediaProviderException.
 */
package com.jaldarel.musicplayermod.media.internal;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jaldarel.musicplayermod.media.exception.MediaProviderException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the top-level string fields of a flat JSON object, such as an oEmbed response. Fields of
 * other types are left out.
 */
public final class JsonObjectStringFields {
    private static final Gson GSON = new Gson();

    private JsonObjectStringFields() {
    }

    public static Map<String, String> parse(String json) {
        Object parsed;
        try {
            // For Object.class, Gson maps a JSON object to a Map, numbers to Double and booleans
            // to Boolean, so only JSON strings pass the check below.
            parsed = GSON.fromJson(json, Object.class);
        } catch (JsonParseException failure) {
            throw new MediaProviderException("Malformed JSON response: " + failure.getMessage(), failure);
        }
        // Empty input or the literal null parses to null, which also fails here as "not an
        // object".
        if (!(parsed instanceof Map<?, ?> object)) {
            throw new MediaProviderException("JSON response is not an object");
        }
        // LinkedHashMap keeps the field order of the response.
        Map<String, String> fields = new LinkedHashMap<>();
        object.forEach((key, value) -> {
            if (value instanceof String text) {
                fields.put((String) key, text);
            }
        });
        return fields;
    }
}
