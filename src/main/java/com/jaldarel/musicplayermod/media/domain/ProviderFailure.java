package com.jaldarel.musicplayermod.media.domain;

import java.util.Objects;

/**
 * Why one provider contributed no search results.
 */
public record ProviderFailure(MediaProviderId provider, String message) {
    public ProviderFailure {
        provider = Objects.requireNonNull(provider, "provider");
        message = Objects.requireNonNull(message, "message");
    }
}
