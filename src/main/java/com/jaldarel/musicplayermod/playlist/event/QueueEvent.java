package com.jaldarel.musicplayermod.playlist.event;

import com.jaldarel.musicplayermod.playlist.domain.QueueEntry;
import com.jaldarel.musicplayermod.playlist.domain.QueueSnapshot;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable notification of a queue or playback-history change, with the queue as it is after the
 * change.
 */
public record QueueEvent(
        QueueEventType type,
        QueueSnapshot queue,
        Optional<QueueEntry> affectedEntry,
        Optional<String> detail,
        Instant occurredAt
) {

    public QueueEvent {
        type = Objects.requireNonNull(type, "type");
        queue = Objects.requireNonNull(queue, "queue");
        affectedEntry = Objects.requireNonNull(affectedEntry, "affectedEntry");
        detail = Objects.requireNonNull(detail, "detail");
        occurredAt = Objects.requireNonNull(occurredAt, "occurredAt");
    }
}
