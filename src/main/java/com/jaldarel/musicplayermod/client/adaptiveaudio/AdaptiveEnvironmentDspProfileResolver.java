/*
 * Turns an audio environment into a DSP profile, using one fixed profile per environment when
 * effects are enabled and the neutral profile otherwise.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;

import java.util.Objects;

public final class AdaptiveEnvironmentDspProfileResolver {
    private static final AudioDspProfile CAVE =
            new AudioDspProfile(0.66F, 9_800F, 0.74F, 68, 0.26F);
    private static final AudioDspProfile UNDERWATER =
            new AudioDspProfile(0.72F, 1_850F, 0F, 0, 0F);
    private static final AudioDspProfile NETHER =
            new AudioDspProfile(0.82F, 4_300F, 0.64F, 84, 0.24F);
    private static final AudioDspProfile END =
            new AudioDspProfile(0.78F, 18_500F, 0.65F, 78, 0.14F);

    public AudioDspProfile resolve(AdaptiveAudioEnvironment environment, boolean effectsEnabled) {
        Objects.requireNonNull(environment, "environment");
        // With effects disabled, every environment gets the neutral profile, so the switch below
        // is skipped.
        if (!effectsEnabled) {
            return AudioDspProfile.NEUTRAL;
        }
        // The switch has no default, so adding an enum constant without a case here fails to
        // compile rather than silently choosing a profile; NEUTRAL and OPEN_WORLD both use the
        // neutral profile.
        return switch (environment) {
            case NEUTRAL, OPEN_WORLD -> AudioDspProfile.NEUTRAL;
            case CAVE -> CAVE;
            case UNDERWATER -> UNDERWATER;
            case NETHER -> NETHER;
            case END -> END;
        };
    }
}
