/*
 * Carries the five flags the classifier reads; unloaded() sets all of them false, which the
 * classifier maps to NEUTRAL because worldLoaded is false.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

public record AdaptiveEnvironmentObservation(
        boolean worldLoaded,
        boolean underwater,
        boolean nether,
        boolean end,
        boolean skyVisible
) {

    public static AdaptiveEnvironmentObservation unloaded() {
        return new AdaptiveEnvironmentObservation(false, false, false, false, false);
    }
}
