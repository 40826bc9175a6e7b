/*
 * Carries one playback event: its kind, the session snapshot it concerns, an optional detail and
 * when it occurred, with every component required to be non-null.
 */
package com.jaldarel.musicplayermod.core.event;

import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable event emitted after a session enters a new state.
 */
public record PlaybackEvent(
        PlaybackEventType type,
        PlaybackSessionSnapshot session,
        Optional<String> detail,
        Instant occurredAt
) {

    /**
     * Shorthand for an event with no detail, stamped with the current clock time.
     */
    public PlaybackEvent(PlaybackEventType type, PlaybackSessionSnapshot session) {
        this(type, session, Optional.empty(), Instant.now());
    }

    public PlaybackEvent {
        type = Objects.requireNonNull(type, "type");
        session = Objects.requireNonNull(session, "session");
        detail = Objects.requireNonNull(detail, "detail");
        occurredAt = Objects.requireNonNull(occurredAt, "occurredAt");
    }
}
