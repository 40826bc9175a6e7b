/*
 * Immutable view of the mixer's environment and gain stages, including the combined output. The
 * compact constructor requires every gain to be finite and within [0.0, 1.0].
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

public record AdaptiveAudioMixSnapshot(
    AdaptiveAudioEnvironment environment,
    float playbackFadeMultiplier,
    float duckingMultiplier,
    float environmentMultiplier,
    float outputMultiplier) {

  public AdaptiveAudioMixSnapshot {
    validate(playbackFadeMultiplier, "playbackFadeMultiplier");
    validate(duckingMultiplier, "duckingMultiplier");
    validate(environmentMultiplier, "environmentMultiplier");
    validate(outputMultiplier, "outputMultiplier");
  }

  private static void validate(float value, String label) {
    // The isFinite test rejects NaN, which would pass both range comparisons.
    if (!Float.isFinite(value) || value < 0.0F || value > 1.0F) {
      throw new IllegalArgumentException(label + " must be within [0.0, 1.0]");
    }
  }
}
