/*
 * Validated text search request. The text is trimmed and must be 1 to 500 characters, the result
 * limit must be 1 to 50, and an empty provider means no single provider is chosen; both factories
 * use the default limit.
 */
package com.jaldarel.musicplayermod.media.domain;

import java.util.Objects;
import java.util.Optional;

/**
 * Validated text search request.
 */
public record MediaSearchQuery(String text, int resultLimit, Optional<MediaProviderId> provider) {
    public static final int DEFAULT_RESULT_LIMIT = 50;
    /**
     * Equal to DEFAULT_RESULT_LIMIT, so the factories always ask for the largest allowed number of
     * results.
     */
    public static final int MAX_RESULT_LIMIT = 50;

    public MediaSearchQuery {
        text = requireText(text, "text");
        if (resultLimit < 1 || resultLimit > MAX_RESULT_LIMIT) {
            throw new IllegalArgumentException("resultLimit must be between 1 and " + MAX_RESULT_LIMIT);
        }
        provider = Objects.requireNonNull(provider, "provider");
    }

    public static MediaSearchQuery allProviders(String text) {
        return new MediaSearchQuery(text, DEFAULT_RESULT_LIMIT, Optional.empty());
    }

    public static MediaSearchQuery provider(String text, MediaProviderId provider) {
        return new MediaSearchQuery(text, DEFAULT_RESULT_LIMIT, Optional.of(Objects.requireNonNull(provider, "provider")));
    }

    private static String requireText(String value, String fieldName) {
        // Trimming happens before the checks, so "  rock  " is stored as "rock" and text of only
        // spaces is rejected as blank; the 500 limit counts UTF-16 chars.
        final var normalized = Objects.requireNonNull(value, fieldName).trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
        if (normalized.length() > 500) {
            throw new IllegalArgumentException(fieldName + " must not exceed 500 characters");
        }
        return normalized;
    }
}
