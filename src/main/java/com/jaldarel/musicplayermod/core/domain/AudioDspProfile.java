/*
 * Checks each DSP field against a fixed range in the compact constructor, so every instance,
 * NEUTRAL included, holds in-range values.
 */
package com.jaldarel.musicplayermod.core.domain;

/** Immutable, validated DSP settings for playback. */
public record AudioDspProfile(
        float wetMix,
        float lowPassCutoffHz,
        float reverbMix,
        int reverbDelayMillis,
        float reverbFeedback
) {
    /**
     * All zeros is valid only because a reverbMix of 0 exempts reverbDelayMillis from having to be
     * positive.
     */
    public static final AudioDspProfile NEUTRAL =
            new AudioDspProfile(0.0F, 0.0F, 0.0F, 0, 0.0F);

    public AudioDspProfile {
        requireUnitInterval(wetMix, "wetMix");
        // Float.isFinite rejects NaN, which would otherwise pass both comparisons because they are
        // false for NaN.
        if (!Float.isFinite(lowPassCutoffHz)
                || lowPassCutoffHz < 0.0F
                || lowPassCutoffHz > 24_000.0F) {
            throw new IllegalArgumentException("lowPassCutoffHz must be within [0.0, 24000.0]");
        }
        requireUnitInterval(reverbMix, "reverbMix");
        if (reverbDelayMillis < 0 || reverbDelayMillis > 250) {
            throw new IllegalArgumentException("reverbDelayMillis must be within [0, 250]");
        }
        if (!Float.isFinite(reverbFeedback)
                || reverbFeedback < 0.0F
                || reverbFeedback > 0.70F) {
            throw new IllegalArgumentException("reverbFeedback must be within [0.0, 0.70]");
        }
        if (reverbMix > 0.0F && reverbDelayMillis == 0) {
            throw new IllegalArgumentException("reverbDelayMillis must be positive when reverbMix is active");
        }
    }

    /**
     * Only the two mix levels count: a profile of (0, 8000, 0, 0, 0) is neutral despite its
     * cutoff.
     */
    public boolean isNeutral() {
        return wetMix == 0.0F && reverbMix == 0.0F;
    }

    private static void requireUnitInterval(float value, String label) {
        if (!Float.isFinite(value) || value < 0.0F || value > 1.0F) {
            throw new IllegalArgumentException(label + " must be within [0.0, 1.0]");
        }
    }
}
