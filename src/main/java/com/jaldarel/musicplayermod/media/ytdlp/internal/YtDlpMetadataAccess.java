package com.jaldarel.musicplayermod.media.ytdlp.internal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Type-safe reads from the untyped yt-dlp JSON tree. An absent or mistyped value gives an empty
 * result instead of an exception.
 */
public final class YtDlpMetadataAccess {
    private YtDlpMetadataAccess() {
    }

    /**
     * A trimmed, non-blank string value.
     */
    public static Optional<String> text(Map<String, Object> source, String key) {
        if (Objects.requireNonNull(source, "source").get(key) instanceof String value && !value.isBlank()) {
            return Optional.of(value.trim());
        }
        return Optional.empty();
    }

    /**
     * A number, or a string that holds one, such as "12.5".
     */
    public static Optional<BigDecimal> decimal(Map<String, Object> source, String key) {
        Object value = Objects.requireNonNull(source, "source").get(key);
        if (value instanceof BigDecimal number) {
            return Optional.of(number);
        }
        if (value instanceof Number number) {
            return Optional.of(new BigDecimal(number.toString()));
        }
        if (value instanceof String text) {
            try {
                return Optional.of(new BigDecimal(text.trim()));
            } catch (NumberFormatException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * The string entries of a nested object; entries with other values or blank text are left out.
     */
    public static Map<String, String> stringMap(Map<String, Object> source, String key) {
        Map<String, String> result = new LinkedHashMap<>();
        if (Objects.requireNonNull(source, "source").get(key) instanceof Map<?, ?> object) {
            object.forEach((name, value) -> {
                if (name instanceof String field && !field.isBlank()
                        && value instanceof String text && !text.isBlank()) {
                    result.put(field, text);
                }
            });
        }
        return result;
    }

    /**
     * The objects of an array; other elements are left out.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> objectList(Map<String, Object> source, String key) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (Objects.requireNonNull(source, "source").get(key) instanceof List<?> values) {
            for (Object value : values) {
                if (value instanceof Map<?, ?> object) {
                    result.add((Map<String, Object>) object);
                }
            }
        }
        return result;
    }
}
