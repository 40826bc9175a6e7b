/*
 * Holds three gain stages (playback fade, ducking and environment) and ramps ducking and
 * environment linearly toward their targets. Callers set targets, onClientTick advances the ramps
 * by elapsed time, and outputMultiplier multiplies the stages together. Ducking targets are raised
 * to the settings' duckingFloor. Falling uses the attack time and rising uses the release time,
 * and ducking snaps to 1.0 while settings are disabled.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

import java.util.Objects;

public final class AdaptiveAudioMixer {

  /**
   * Caps one tick's advance at 250 ms, so a long stall moves the ramps by at most a quarter
   * second's worth.
   */
  private static final long MAX_TICK_DELTA_NANOS = 250_000_000L;
  private static final int ENVIRONMENT_TRANSITION_MILLIS = 500;
  /**
   * The immediate response covers 85% of the remaining drop, never less than 0.08 and never past
   * the target.
   */
  private static final float IMMEDIATE_DUCKING_RESPONSE_RATIO = 0.85F;
  private static final float MIN_IMMEDIATE_DUCKING_STEP = 0.08F;

  private AdaptiveAudioEnvironment environment = AdaptiveAudioEnvironment.NEUTRAL;
  private float playbackFadeMultiplier = 1.0F;
  private float duckingTarget = 1.0F;
  private float duckingMultiplier = 1.0F;
  private float environmentTarget = 1.0F;
  private float environmentMultiplier = 1.0F;

  public void requestDucking(float targetMultiplier) {
    duckingTarget = normalize(targetMultiplier, "targetMultiplier");
  }

  public void clearDucking() {
    duckingTarget = 1.0F;
  }

  public boolean applyImmediateDuckingResponse(AdaptiveAudioSettings settings) {
    Objects.requireNonNull(settings, "settings");
    float boundedTarget = Math.max(settings.duckingFloor(), duckingTarget);
    // Returns false when the level is already at or below the floored target, leaving it
    // unchanged.
    if (boundedTarget >= duckingMultiplier) {
      return false;
    }
    // Example: multiplier 1.0, target 0.2, floor 0.65 gives a bounded target of 0.65 and remaining
    // 0.35. The step is max(0.08, 0.2975) = 0.2975, so the new level is 0.7025.
    float remaining = duckingMultiplier - boundedTarget;
    float step = Math.min(remaining, Math.max(MIN_IMMEDIATE_DUCKING_STEP, remaining * IMMEDIATE_DUCKING_RESPONSE_RATIO));
    duckingMultiplier = Math.max(boundedTarget, duckingMultiplier - step);
    return true;
  }

  public void setEnvironment(AdaptiveAudioEnvironment environment, float targetMultiplier) {
    this.environment = Objects.requireNonNull(environment, "environment");
    this.environmentTarget = normalize(targetMultiplier, "targetMultiplier");
  }

  public void setPlaybackFadeMultiplier(float multiplier) {
    this.playbackFadeMultiplier = normalize(multiplier, "multiplier");
  }

  public void onClientTick(long elapsedNanos, AdaptiveAudioSettings settings) {
    Objects.requireNonNull(settings, "settings");
    // Negative deltas count as zero.
    long boundedElapsed = Math.max(0L, Math.min(elapsedNanos, MAX_TICK_DELTA_NANOS));
    this.environmentMultiplier =
        moveTowards(
            environmentMultiplier,
            environmentTarget,
            boundedElapsed,
            ENVIRONMENT_TRANSITION_MILLIS);
    // The environment ramp already ran above, so it keeps moving while ducking is forced to 1.0.
    if (!settings.enabled()) {
      this.duckingTarget = 1.0F;
      this.duckingMultiplier = 1.0F;
      return;
    }
    float boundedDuckingTarget = Math.max(settings.duckingFloor(), duckingTarget);
    // Attack applies only while the level is falling; rising or equal uses release.
    int duckingDuration =
        boundedDuckingTarget < duckingMultiplier
            ? settings.duckingAttackMillis()
            : settings.duckingReleaseMillis();
    duckingMultiplier =
        moveTowards(duckingMultiplier, boundedDuckingTarget, boundedElapsed, duckingDuration);
  }

  public float outputMultiplier(AdaptiveAudioSettings settings) {
    Objects.requireNonNull(settings, "settings");
    if (!settings.enabled()) {
      // When disabled, the fade and environment stages are ignored as well.
      return 1.0F;
    }
    return clamp(playbackFadeMultiplier * duckingMultiplier * environmentMultiplier);
  }

  public AdaptiveAudioMixSnapshot snapshot(AdaptiveAudioSettings settings) {
    return new AdaptiveAudioMixSnapshot(
        environment,
        playbackFadeMultiplier,
        duckingMultiplier,
        environmentMultiplier,
        outputMultiplier(settings));
  }

  public void reset() {
    environment = AdaptiveAudioEnvironment.NEUTRAL;
    playbackFadeMultiplier = 1.0F;
    duckingTarget = 1.0F;
    duckingMultiplier = 1.0F;
    environmentTarget = 1.0F;
    environmentMultiplier = 1.0F;
  }

  private static float moveTowards(
      float current, float target, long elapsedNanos, int durationMillis) {
    if (elapsedNanos <= 0L || current == target) {
      return current;
    }
    // durationMillis is the time for a full 1.0 change. Example: a 50 ms tick with a 60 ms attack
    // gives a step of 50e6 / 60e6 ≈ 0.833.
    float maximumStep = (float) elapsedNanos / (durationMillis * 1_000_000.0F);
    if (current < target) {
      return Math.min(target, current + maximumStep);
    }
    return Math.max(target, current - maximumStep);
  }

  private static float normalize(float value, String label) {
    if (!Float.isFinite(value) || value < 0.0F || value > 1.0F) {
      throw new IllegalArgumentException(label + " must be within [0.0, 1.0]");
    }
    return value;
  }

  /**
   * Keeps the product inside the snapshot's required [0.0, 1.0] range.
   */
  private static float clamp(float value) {
    return Math.max(0.0F, Math.min(1.0F, value));
  }
}
