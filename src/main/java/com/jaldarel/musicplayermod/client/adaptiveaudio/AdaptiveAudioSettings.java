/*
 * Immutable adaptive audio configuration: an on/off switch, environment effects, the lowest
 * ducking gain, and ramp times for ducking attack and release. The compact constructor validates
 * every field. Each with-copy method therefore throws on an out-of-range value instead of clamping
 * it.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

public record AdaptiveAudioSettings(
    boolean enabled,
    boolean environmentEffectsEnabled,
    float duckingFloor,
    int duckingAttackMillis,
    int duckingReleaseMillis) {

  public static final float MIN_DUCKING_FLOOR = 0.0F;
  public static final float MAX_DUCKING_FLOOR = 1.0F;
  public static final int MIN_RAMP_MILLIS = 1;
  /**
   * The minimum of 1 ms keeps the mixer's step division finite.
   */
  public static final int MAX_RAMP_MILLIS = 30_000;

  public AdaptiveAudioSettings {
    if (!Float.isFinite(duckingFloor)
        || duckingFloor < MIN_DUCKING_FLOOR
        || duckingFloor > MAX_DUCKING_FLOOR) {
      throw new IllegalArgumentException("duckingFloor must be within [0.0, 1.0]");
    }
    validateRamp(duckingAttackMillis, "duckingAttackMillis");
    validateRamp(duckingReleaseMillis, "duckingReleaseMillis");
  }

  public static AdaptiveAudioSettings defaults() {
    // A 0.65 floor means ducking never cuts below 65% gain, whatever the trigger asks for.
    return new AdaptiveAudioSettings(true, true, 0.65F, 60, 350);
  }

  public AdaptiveAudioSettings withEnabled(boolean value) {
    return new AdaptiveAudioSettings(
        value,
        environmentEffectsEnabled,
        duckingFloor,
        duckingAttackMillis,
        duckingReleaseMillis);
  }

  public AdaptiveAudioSettings withEnvironmentEffectsEnabled(boolean value) {
    return new AdaptiveAudioSettings(
        enabled, value, duckingFloor, duckingAttackMillis, duckingReleaseMillis);
  }

  public AdaptiveAudioSettings withDuckingFloor(float value) {
    return new AdaptiveAudioSettings(
        enabled,
        environmentEffectsEnabled,
        value,
        duckingAttackMillis,
        duckingReleaseMillis);
  }

  public AdaptiveAudioSettings withDuckingAttackMillis(int value) {
    return new AdaptiveAudioSettings(
        enabled, environmentEffectsEnabled, duckingFloor, value, duckingReleaseMillis);
  }

  public AdaptiveAudioSettings withDuckingReleaseMillis(int value) {
    return new AdaptiveAudioSettings(
        enabled, environmentEffectsEnabled, duckingFloor, duckingAttackMillis, value);
  }

  private static void validateRamp(int value, String label) {
    if (value < MIN_RAMP_MILLIS || value > MAX_RAMP_MILLIS) {
      throw new IllegalArgumentException(
          label + " must be within [" + MIN_RAMP_MILLIS + ", " + MAX_RAMP_MILLIS + "]");
    }
  }
}
