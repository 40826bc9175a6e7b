/*
 * Holds the immutable per-frame playback and animation state that the overlay renderer reads. The
 * explicit canonical constructor rejects null components and out-of-range numbers, so drawing code
 * can use them without re-checking. The duration itself is not range-checked; the renderer treats
 * an empty, zero or negative duration as unknown length.
 */
package com.jaldarel.musicplayermod.client.overlay;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * HUD state sampled for a render frame.
 */
public record NowPlayingOverlaySnapshot(
        boolean visible,
        UUID sessionId,
        Optional<MediaTrack> track,
        String title,
        Duration position,
        Optional<Duration> duration,
        VinylAnimationState animationState,
        int animationFrame,
        OverlayTransitionState transitionState,
        float transitionProgress) {
    /**
     * Nulls throw NullPointerException naming the component. A negative position or frame, or a
     * transition progress outside [0,1], throws IllegalArgumentException before any field is
     * assigned.
     */
    public NowPlayingOverlaySnapshot(
            boolean visible,
            UUID sessionId,
            Optional<MediaTrack> track,
            String title,
            Duration position,
            Optional<Duration> duration,
            VinylAnimationState animationState,
            int animationFrame,
            OverlayTransitionState transitionState,
            float transitionProgress) {
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.track = Objects.requireNonNull(track, "track");
        this.title = Objects.requireNonNull(title, "title");
        this.position = Objects.requireNonNull(position, "position");
        this.duration = Objects.requireNonNull(duration, "duration");
        this.animationState = Objects.requireNonNull(animationState, "animationState");
        this.transitionState = Objects.requireNonNull(transitionState, "transitionState");
        if (position.isNegative()) {
            throw new IllegalArgumentException("position must not be negative");
        }
        if (animationFrame < 0) {
            throw new IllegalArgumentException("animationFrame must not be negative");
        }
        if (transitionProgress < 0.0F || transitionProgress > 1.0F) {
            throw new IllegalArgumentException("transitionProgress must be within [0, 1]");
        }
        this.visible = visible;
        this.animationFrame = animationFrame;
        this.transitionProgress = transitionProgress;
    }

    /**
     * A non-visible placeholder with an empty title and zero position. Its transition is VISIBLE
     * at full progress, so no slide or fade would be derived from it.
     */
    public static NowPlayingOverlaySnapshot hidden() {
        return new NowPlayingOverlaySnapshot(false, new UUID(0L, 0L),
                Optional.empty(), "", Duration.ZERO, Optional.empty(),
                VinylAnimationState.HIDDEN, 0, OverlayTransitionState.VISIBLE, 1.0F);
    }
}
