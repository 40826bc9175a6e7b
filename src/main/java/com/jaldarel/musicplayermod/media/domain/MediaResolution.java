/*
 * Immutable result of resolving a URI: a track plus the provider id, canonical URI, optional
 * thumbnail and resolution time. The compact constructor rejects any null component, including a
 * null Optional. It accepts a thumbnail only when its scheme is http or https, in any letter case.
 */
package com.jaldarel.musicplayermod.media.domain;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Provider-agnostic result of resolving a URI into a playable library track.
 */
public record MediaResolution(
        MediaTrack track,
        MediaProviderId provider,
        URI canonicalUri,
        Optional<URI> thumbnailUri,
        Instant resolvedAt
) {
    public MediaResolution {
        track = Objects.requireNonNull(track, "track");
        provider = Objects.requireNonNull(provider, "provider");
        canonicalUri = Objects.requireNonNull(canonicalUri, "canonicalUri");
        thumbnailUri = Objects.requireNonNull(thumbnailUri, "thumbnailUri");
        resolvedAt = Objects.requireNonNull(resolvedAt, "resolvedAt");

        // An absent thumbnail skips the check; a relative URI has no scheme and is rejected.
        thumbnailUri.ifPresent(uri -> {
            final var scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                throw new IllegalArgumentException("thumbnailUri must use HTTP or HTTPS");
            }
        });
    }
}
