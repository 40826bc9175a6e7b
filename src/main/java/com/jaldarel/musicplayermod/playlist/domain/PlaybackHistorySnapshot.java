/*
 * Immutable list of history entries paired with a non-negative revision.
 */
package com.jaldarel.musicplayermod.playlist.domain;

import java.util.List;
import java.util.Objects;

public record PlaybackHistorySnapshot(List<PlaybackHistoryEntry> entries, long revision) {

  public PlaybackHistorySnapshot {
    // Copied so the snapshot stays fixed; null elements are rejected.
    entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
    if (revision < 0) {
      throw new IllegalArgumentException("revision must not be negative");
    }
  }
}
