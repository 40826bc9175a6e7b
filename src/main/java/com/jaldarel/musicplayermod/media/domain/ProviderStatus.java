/*
 * Status of one provider for display: its id, an availability state and optional detail text. The
 * constructor trims a present detail and rejects it if blank, so detail is either absent or
 * non-empty.
 */
package com.jaldarel.musicplayermod.media.domain;

import java.util.Objects;
import java.util.Optional;

/**
 * Human-facing provider status.
 */
public record ProviderStatus(
        MediaProviderId provider,
        ProviderAvailability availability,
        Optional<String> detail
) {
    public ProviderStatus {
        provider = Objects.requireNonNull(provider, "provider");
        availability = Objects.requireNonNull(availability, "availability");
        // A blank detail such as "  " fails here; a null detail passed to configurationRequired
        // already fails in Optional.of.
        detail = Objects.requireNonNull(detail, "detail").map(value -> {
            final var normalized = value.trim();
            if (normalized.isEmpty()) {
                throw new IllegalArgumentException("detail must not be blank when present");
            }
            return normalized;
        });
    }

    public static ProviderStatus available(MediaProviderId provider) {
        return new ProviderStatus(provider, ProviderAvailability.AVAILABLE, Optional.empty());
    }

    public static ProviderStatus configurationRequired(MediaProviderId provider, String detail) {
        return new ProviderStatus(
                provider,
                ProviderAvailability.CONFIGURATION_REQUIRED,
                Optional.of(detail)
        );
    }
}
