/*
 * Tracks one track's playback lifecycle (state, position and failure message), and each change
 * stamps updatedAt. State changes go through transitionTo, which checks a fixed transition table.
 * snapshot copies all fields under the same lock as the mutators, for PlaybackPositionEstimator
 * and other readers.
 */
package com.jaldarel.musicplayermod.core.domain;

import com.jaldarel.musicplayermod.core.exception.InvalidPlaybackStateException;

import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Thread-safe accumulator of timestamped session facts.  State transitions are explicit and fail fast. */
public final class PlaybackSession {
    /**
     * Every state has an entry, so the lookup in transitionTo never returns null. FAILED allows
     * nothing, which makes it final, and every other state can reach FAILED. STOPPED and COMPLETED
     * can go straight back to PLAYING without PREPARING, while PAUSED cannot jump to COMPLETED.
     */
    private static final Map<PlaybackState, Set<PlaybackState>> ALLOWED_TRANSITIONS = Map.of(
            PlaybackState.NEW, EnumSet.of(PlaybackState.PREPARING, PlaybackState.STOPPED, PlaybackState.FAILED),
            PlaybackState.PREPARING, EnumSet.of(PlaybackState.READY, PlaybackState.STOPPED, PlaybackState.FAILED),
            PlaybackState.READY, EnumSet.of(PlaybackState.PLAYING, PlaybackState.STOPPED, PlaybackState.FAILED),
            PlaybackState.PLAYING, EnumSet.of(PlaybackState.PAUSED, PlaybackState.STOPPED, PlaybackState.COMPLETED, PlaybackState.FAILED),
            PlaybackState.PAUSED, EnumSet.of(PlaybackState.PLAYING, PlaybackState.STOPPED, PlaybackState.FAILED),
            PlaybackState.STOPPED, EnumSet.of(PlaybackState.PREPARING, PlaybackState.PLAYING, PlaybackState.FAILED),
            PlaybackState.COMPLETED, EnumSet.of(PlaybackState.PLAYING, PlaybackState.STOPPED, PlaybackState.FAILED),
            PlaybackState.FAILED, EnumSet.noneOf(PlaybackState.class)
    );

    private final UUID sessionId;
    private final MediaTrack track;
    private final Instant createdAt;

    private PlaybackState state;
    private Duration position;
    private String failureMessage;
    private Instant updatedAt;

    /**
     * A new session starts in NEW at position zero, with updatedAt equal to createdAt.
     */
    private PlaybackSession(UUID sessionId, MediaTrack track, Instant createdAt) {
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.track = Objects.requireNonNull(track, "track");
        this.createdAt = Objects.requireNonNull(createdAt, "createdAt");
        this.state = PlaybackState.NEW;
        this.position = Duration.ZERO;
        this.updatedAt = createdAt;
    }

    public static PlaybackSession create(MediaTrack track) {
        return new PlaybackSession(UUID.randomUUID(), track, Instant.now());
    }

    /**
     * Not synchronized because track is final.
     */
    public MediaTrack track() {
        return track;
    }

    public synchronized PlaybackSessionSnapshot snapshot() {
        return new PlaybackSessionSnapshot(
                sessionId,
                track,
                state,
                position,
                Optional.ofNullable(failureMessage),
                createdAt,
                updatedAt);
    }

    public synchronized void transitionTo(PlaybackState nextState) {
        Objects.requireNonNull(nextState, "nextState");
        // Requesting the current state is a no-op that leaves updatedAt untouched, so it never
        // throws, even in FAILED.
        if (nextState == state) {
            return;
        }
        if (!ALLOWED_TRANSITIONS.get(state).contains(nextState)) {
            throw new InvalidPlaybackStateException(
                    "Cannot transition playback session from " + state + " to " + nextState);
        }
        state = nextState;
        updatedAt = Instant.now();
    }

    public synchronized void updatePosition(Duration nextPosition) {
        Objects.requireNonNull(nextPosition, "nextPosition");
        if (nextPosition.isNegative()) {
            throw new IllegalArgumentException("position must not be negative");
        }
        position = nextPosition;
        // Refreshing updatedAt resets the estimator's elapsed-time base to this position; the
        // position is not bounded by the track duration here.
        updatedAt = Instant.now();
    }

    public synchronized void fail(String message) {
        String normalized = Objects.requireNonNull(message, "message").trim();
        if (normalized.isEmpty()) {
            normalized = "Audio playback failed";
        }
        // The guard keeps a repeat failure from calling transitionTo. Every other state lists
        // FAILED, so this call cannot throw, and Java's reentrant monitor lets it lock again from
        // inside this synchronized method.
        if (state != PlaybackState.FAILED) {
            transitionTo(PlaybackState.FAILED);
        }
        // A later fail replaces the earlier message.
        failureMessage = normalized;
        updatedAt = Instant.now();
    }
}
