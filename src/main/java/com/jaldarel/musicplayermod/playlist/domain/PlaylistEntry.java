/*
 * Immutable record that ties a generated id and a track to the instant the track was added; the
 * constructor rejects nulls and truncates the instant to milliseconds, and create supplies a
 * random id and the current time.
 */
package com.jaldarel.musicplayermod.playlist.domain;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.UUID;

public record PlaylistEntry(
        UUID id,
        MediaTrack track,
        Instant addedAt
) {

    public PlaylistEntry {
        id = Objects.requireNonNull(id, "id");
        track = Objects.requireNonNull(track, "track");
        addedAt = Objects.requireNonNull(addedAt, "addedAt").truncatedTo(ChronoUnit.MILLIS);
    }

    public static PlaylistEntry create(MediaTrack track) {
        return new PlaylistEntry(UUID.randomUUID(), track, Instant.now().truncatedTo(ChronoUnit.MILLIS));
    }
}
