/*
 * Immutable record that ties a generated id and a track to the instant the track was queued; the
 * constructor rejects nulls and truncates the instant to milliseconds, and create gives each call
 * its own random id.
 */
package com.jaldarel.musicplayermod.playlist.domain;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.UUID;

public record QueueEntry(
        UUID id,
        MediaTrack track,
        Instant enqueuedAt
) {

    public QueueEntry {
        id = Objects.requireNonNull(id, "id");
        track = Objects.requireNonNull(track, "track");
        enqueuedAt = Objects.requireNonNull(enqueuedAt, "enqueuedAt").truncatedTo(ChronoUnit.MILLIS);
    }

    public static QueueEntry create(MediaTrack track) {
        return new QueueEntry(UUID.randomUUID(), track, Instant.now().truncatedTo(ChronoUnit.MILLIS));
    }
}
