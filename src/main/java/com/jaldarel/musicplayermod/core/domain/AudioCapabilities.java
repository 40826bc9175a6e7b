/*
 * Describes what a backend can do: four feature flags plus a non-empty, immutable set of source
 * types that supports() checks a source's type against.
 */
package com.jaldarel.musicplayermod.core.domain;

import java.util.Objects;
import java.util.Set;

public record AudioCapabilities(
        boolean supportsPause,
        boolean supportsSeek,
        boolean supportsVolume,
        boolean supportsStreaming,
        Set<MediaSourceType> supportedSourceTypes
) {
    public AudioCapabilities {
        // Set.copyOf rejects null elements.
        supportedSourceTypes = Set.copyOf(Objects.requireNonNull(supportedSourceTypes, "supportedSourceTypes"));
        if (supportedSourceTypes.isEmpty()) {
            throw new IllegalArgumentException("supportedSourceTypes must not be empty");
        }
    }

    public boolean supports(MediaSource source) {
        return supportedSourceTypes.contains(Objects.requireNonNull(source, "source").type());
    }
}
