package com.jaldarel.musicplayermod.media.internal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Parses JSON text into Map (objects, in document order), List, String, BigDecimal, Boolean and
 * null. Malformed input throws IllegalArgumentException naming the offset.
 */
public final class JsonTreeParser {
    private final String text;
    private int position;

    private JsonTreeParser(String text) {
        this.text = text;
    }

    public static Object parse(String json) {
        JsonTreeParser parser = new JsonTreeParser(Objects.requireNonNull(json, "json"));
        Object value = parser.value();
        parser.skipWhitespace();
        if (parser.position != json.length()) {
            throw parser.error("Unexpected text after the JSON value");
        }
        return value;
    }

    private Object value() {
        skipWhitespace();
        if (position >= text.length()) {
            throw error("Unexpected end of JSON");
        }
        char next = text.charAt(position);
        return switch (next) {
            case '{' -> object();
            case '[' -> array();
            case '"' -> string();
            case 't' -> literal("true", Boolean.TRUE);
            case 'f' -> literal("false", Boolean.FALSE);
            case 'n' -> literal("null", null);
            default -> number();
        };
    }

    private Map<String, Object> object() {
        Map<String, Object> result = new LinkedHashMap<>();
        position++;
        skipWhitespace();
        if (consume('}')) {
            return result;
        }
        do {
            skipWhitespace();
            if (position >= text.length() || text.charAt(position) != '"') {
                throw error("Expected an object key");
            }
            String key = string();
            skipWhitespace();
            if (!consume(':')) {
                throw error("Expected ':'");
            }
            result.put(key, value());
            skipWhitespace();
        } while (consume(','));
        if (!consume('}')) {
            throw error("Expected ',' or '}'");
        }
        return result;
    }

    private List<Object> array() {
        List<Object> result = new ArrayList<>();
        position++;
        skipWhitespace();
        if (consume(']')) {
            return result;
        }
        do {
            result.add(value());
            skipWhitespace();
        } while (consume(','));
        if (!consume(']')) {
            throw error("Expected ',' or ']'");
        }
        return result;
    }

    private String string() {
        StringBuilder result = new StringBuilder();
        position++;
        while (position < text.length()) {
            char current = text.charAt(position++);
            if (current == '"') {
                return result.toString();
            }
            if (current != '\\') {
                if (current < 0x20) {
                    throw error("Control character in string");
                }
                result.append(current);
                continue;
            }
            if (position >= text.length()) {
                break;
            }
            char escaped = text.charAt(position++);
            switch (escaped) {
                case '"', '\\', '/' -> result.append(escaped);
                case 'b' -> result.append('\b');
                case 'f' -> result.append('\f');
                case 'n' -> result.append('\n');
                case 'r' -> result.append('\r');
                case 't' -> result.append('\t');
                case 'u' -> {
                    if (position + 4 > text.length()) {
                        throw error("Truncated unicode escape");
                    }
                    try {
                        result.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                    } catch (NumberFormatException failure) {
                        throw error("Invalid unicode escape");
                    }
                    position += 4;
                }
                default -> throw error("Invalid escape '\\" + escaped + "'");
            }
        }
        throw error("Unterminated string");
    }

    private BigDecimal number() {
        int start = position;
        while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0) {
            position++;
        }
        try {
            return new BigDecimal(text.substring(start, position));
        } catch (NumberFormatException failure) {
            position = start;
            throw error("Invalid JSON value");
        }
    }

    private Object literal(String word, Object value) {
        if (!text.startsWith(word, position)) {
            throw error("Invalid JSON value");
        }
        position += word.length();
        return value;
    }

    private boolean consume(char expected) {
        if (position < text.length() && text.charAt(position) == expected) {
            position++;
            return true;
        }
        return false;
    }

    private void skipWhitespace() {
        while (position < text.length() && " \t\r\n".indexOf(text.charAt(position)) >= 0) {
            position++;
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at offset " + position);
    }
}
