/*
 * Immutable copy of a PlaybackSession's fields, built by its snapshot method and read by
 * PlaybackPositionEstimator. The compact constructor requires every component and rejects a
 * negative position, so an absent failure message must be Optional.empty rather than null.
 */
package com.jaldarel.musicplayermod.core.domain;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record PlaybackSessionSnapshot(
        UUID sessionId,
        MediaTrack track,
        PlaybackState state,
        Duration position,
        Optional<String> failureMessage,
        Instant createdAt,
        Instant updatedAt
) {
    public PlaybackSessionSnapshot {
        sessionId = Objects.requireNonNull(sessionId, "sessionId");
        track = Objects.requireNonNull(track, "track");
        state = Objects.requireNonNull(state, "state");
        position = Objects.requireNonNull(position, "position");
        failureMessage = Objects.requireNonNull(failureMessage, "failureMessage");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        if (position.isNegative()) {
            throw new IllegalArgumentException("position must not be negative");
        }
    }
}
