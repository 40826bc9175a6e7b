/*
 * Maps an environment observation to one audio environment by fixed priority: no loaded world
 * gives NEUTRAL, then underwater, Nether and End win in that order, and only otherwise does sky
 * visibility pick open world or cave.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

import java.util.Objects;

public final class AdaptiveEnvironmentClassifier {
    public AdaptiveAudioEnvironment classify(AdaptiveEnvironmentObservation observation) {
        Objects.requireNonNull(observation, "observation");
        if (!observation.worldLoaded()) return AdaptiveAudioEnvironment.NEUTRAL;
        // Underwater is tested before the dimension checks, so being submerged in the Nether
        // yields UNDERWATER, not NETHER.
        if (observation.underwater()) return AdaptiveAudioEnvironment.UNDERWATER;
        if (observation.nether()) return AdaptiveAudioEnvironment.NETHER;
        if (observation.end()) return AdaptiveAudioEnvironment.END;
        return observation.skyVisible()
                ? AdaptiveAudioEnvironment.OPEN_WORLD
                : AdaptiveAudioEnvironment.CAVE;
    }
}
