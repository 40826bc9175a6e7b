/*
 * Records that a queue entry's track started playing in a playback session; every field is
 * required and the start time is kept to milliseconds.
 */
package com.jaldarel.musicplayermod.playlist.domain;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.UUID;

public record PlaybackHistoryEntry(UUID playbackSessionId, UUID queueEntryId, MediaTrack track,
    Instant startedAt) {

  public PlaybackHistoryEntry {
    playbackSessionId = Objects.requireNonNull(playbackSessionId, "playbackSessionId");
    queueEntryId = Objects.requireNonNull(queueEntryId, "queueEntryId");
    track = Objects.requireNonNull(track, "track");
    // Sub-millisecond digits are dropped, e.g. .123456789 seconds becomes .123.
    startedAt = Objects.requireNonNull(startedAt, "startedAt").truncatedTo(ChronoUnit.MILLIS);
  }
}
