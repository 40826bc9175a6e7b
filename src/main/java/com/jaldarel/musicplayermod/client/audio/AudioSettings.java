package com.jaldarel.musicplayermod.client.audio;

/**
 * Immutable user-adjustable playback settings. Volume values lie in the [0, 1] range.
 *
 * <p>When {@linkplain #followMinecraftMusicVolume() following Minecraft's MUSIC source}, the stored
 * mod volume acts as the maximum volume reached when Minecraft music is fully audible. The effective
 * output is then {@code modVolume * minecraftMusicVolume}; Minecraft's MUSIC slider therefore has
 * the same direct effect as the mod's own slider.</p>
 */
public record AudioSettings(
        float modVolume,
        boolean followMinecraftMusicVolume,
        boolean pauseWhenUnfocused,
        boolean pauseWhenGamePaused,
        boolean suppressVanillaMusicWhilePlaying
) {
    public static final float MIN_VOLUME = 0.0F;
    public static final float MAX_VOLUME = 1.0F;

    public AudioSettings {
        // NaN is rejected explicitly because every comparison with NaN is false, so it would pass
        // both range checks.
        if (Float.isNaN(modVolume) || Float.isInfinite(modVolume)
                || modVolume < MIN_VOLUME || modVolume > MAX_VOLUME) {
            throw new IllegalArgumentException("modVolume must be within [0.0, 1.0]");
        }
    }

    public static AudioSettings defaults() {
        // By default: half volume, the MUSIC slider is followed, playback pauses on focus loss,
        // continues while the game is paused, and vanilla music is suppressed.
        return new AudioSettings(0.5F, true, true, false, true);
    }

    public float effectiveVolume(float minecraftMusicVolume) {
        if (Float.isNaN(minecraftMusicVolume) || Float.isInfinite(minecraftMusicVolume)) {
            throw new IllegalArgumentException("minecraftMusicVolume must be finite");
        }
        // Finite out-of-range values are clamped, not rejected. With modVolume 0.5, a MUSIC volume
        // of 1.4 counts as 1.0 and gives 0.5, while 0.4 gives 0.2.
        float normalizedMinecraftVolume = Math.max(MIN_VOLUME, Math.min(MAX_VOLUME, minecraftMusicVolume));
        return followMinecraftMusicVolume ? modVolume * normalizedMinecraftVolume : modVolume;
    }

    /**
     * Each with-method builds a new record, so the constructor's range check applies to every
     * change.
     */
    public AudioSettings withModVolume(float volume) {
        return new AudioSettings(volume, followMinecraftMusicVolume, pauseWhenUnfocused, pauseWhenGamePaused, suppressVanillaMusicWhilePlaying);
    }

    public AudioSettings withFollowMinecraftMusicVolume(boolean value) {
        return new AudioSettings(modVolume, value, pauseWhenUnfocused, pauseWhenGamePaused, suppressVanillaMusicWhilePlaying);
    }

    public AudioSettings withPauseWhenUnfocused(boolean value) {
        return new AudioSettings(modVolume, followMinecraftMusicVolume, value, pauseWhenGamePaused, suppressVanillaMusicWhilePlaying);
    }

    public AudioSettings withPauseWhenGamePaused(boolean value) {
        return new AudioSettings(modVolume, followMinecraftMusicVolume, pauseWhenUnfocused, value, suppressVanillaMusicWhilePlaying);
    }

    public AudioSettings withSuppressVanillaMusicWhilePlaying(boolean value) {
        return new AudioSettings(modVolume, followMinecraftMusicVolume, pauseWhenUnfocused, pauseWhenGamePaused, value);
    }
}
