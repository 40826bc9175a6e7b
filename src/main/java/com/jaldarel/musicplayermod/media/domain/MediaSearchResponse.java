package com.jaldarel.musicplayermod.media.domain;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * Merged outcome of one text search: results in provider order, and why providers gave none.
 */
public record MediaSearchResponse(
        List<MediaResolution> results,
        List<ProviderFailure> failures,
        Instant completedAt
) {
    public MediaSearchResponse {
        results = List.copyOf(Objects.requireNonNull(results, "results"));
        failures = List.copyOf(Objects.requireNonNull(failures, "failures"));
        completedAt = Objects.requireNonNull(completedAt, "completedAt");
    }
}
