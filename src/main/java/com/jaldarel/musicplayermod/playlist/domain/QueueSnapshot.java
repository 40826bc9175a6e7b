package com.jaldarel.musicplayermod.playlist.domain;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable view of the play queue: every entry in queue order, the current entry, the entries
 * still to come, the back-history and the modes, stamped with the queue revision.
 */
public record QueueSnapshot(
        List<QueueEntry> entries,
        Optional<QueueEntry> currentEntry,
        List<QueueEntry> upcomingEntries,
        List<QueueEntry> previousEntries,
        RepeatMode repeatMode,
        boolean shuffleEnabled,
        long revision
) {

    public QueueSnapshot {
        entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
        currentEntry = Objects.requireNonNull(currentEntry, "currentEntry");
        upcomingEntries = List.copyOf(Objects.requireNonNull(upcomingEntries, "upcomingEntries"));
        previousEntries = List.copyOf(Objects.requireNonNull(previousEntries, "previousEntries"));
        repeatMode = Objects.requireNonNull(repeatMode, "repeatMode");
    }
}
