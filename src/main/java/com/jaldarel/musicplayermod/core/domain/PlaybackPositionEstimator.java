/*
 * Derives a live playback position from a snapshot. While PLAYING, it adds the wall-clock time
 * since the snapshot's updatedAt; otherwise it uses the stored position. In both cases the result
 * is capped at the track duration when one is known.
 */
package com.jaldarel.musicplayermod.core.domain;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/** Estimates the current playback position from a snapshot, clamped to the track duration when known. */
public final class PlaybackPositionEstimator {
    private PlaybackPositionEstimator() {
    }

    public static Duration estimateNow(PlaybackSessionSnapshot snapshot) {
        return estimate(snapshot, Instant.now());
    }

    public static Duration estimate(PlaybackSessionSnapshot snapshot, Instant now) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(now, "now");

        Duration base = snapshot.position();
        if (snapshot.state() != PlaybackState.PLAYING) {
            return clampToTrackDuration(base, snapshot.track());
        }

        Duration elapsed = Duration.between(snapshot.updatedAt(), now);
        // A now earlier than updatedAt, such as after a clock adjustment, counts as no elapsed
        // time.
        if (elapsed.isNegative()) {
            elapsed = Duration.ZERO;
        }
        return clampToTrackDuration(saturatedPlus(base, elapsed), snapshot.track());
    }

    private static Duration clampToTrackDuration(Duration value, MediaTrack track) {
        // Example: 30s stored, 5s elapsed and a 32s track give 35s, clamped to 32s; with no
        // duration, 35s is returned.
        return track.duration()
                .filter(duration -> value.compareTo(duration) > 0)
                .orElse(value);
    }

    private static Duration saturatedPlus(Duration left, Duration right) {
        try {
            return left.plus(right);
        } catch (ArithmeticException ignored) {
            return Duration.ofSeconds(Long.MAX_VALUE);
        }
    }
}
