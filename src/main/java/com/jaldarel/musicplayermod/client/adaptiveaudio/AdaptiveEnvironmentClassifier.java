package com.jaldarel.musicplayermod.client.adaptiveaudio;

import java.util.Objects;

public final class AdaptiveEnvironmentClassifier {
    public AdaptiveAudioEnvironment classify(AdaptiveEnvironmentObservation observation) {
        AdaptiveEnvironmentObservation value = Objects.requireNonNull(observation, "observation");
        // Checks run in priority order: an unloaded world is always NEUTRAL, and water wins over
        // dimension, so being underwater in the Nether gives UNDERWATER.
        if (!value.worldLoaded()) return AdaptiveAudioEnvironment.NEUTRAL;
        if (value.underwater()) return AdaptiveAudioEnvironment.UNDERWATER;
        if (value.nether()) return AdaptiveAudioEnvironment.NETHER;
        if (value.end()) return AdaptiveAudioEnvironment.END;
        return value.skyVisible()
                ? AdaptiveAudioEnvironment.OPEN_WORLD
                : AdaptiveAudioEnvironment.CAVE;
    }
}
