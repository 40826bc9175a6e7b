/*
 * Coordinates adaptive volume: it owns a mixer, forwards setting changes to the settings service,
 * and folds ducking requests into one target multiplier with an expiry in System.nanoTime units.
 * Each client tick measures the elapsed time, clears ducking that is disabled or expired, re-sends
 * a live target, then advances the mixer's ramps. Overlapping timed requests keep the lowest
 * target and the latest expiry. The DSP profile comes from the current environment and the
 * environment-effects setting.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

public final class AdaptiveAudioController {

  private static final long FIRST_TICK_DELTA_NANOS = 0L;
  private static final long NANOS_PER_MILLI = 1_000_000L;

  private final AdaptiveAudioSettingsService settingsService;
  private final AdaptiveEnvironmentDspProfileResolver dspProfileResolver;
  private final AdaptiveAudioMixer mixer = new AdaptiveAudioMixer();
  /**
   * Long.MIN_VALUE marks that no tick has run yet, so the first tick advances the mixer by zero
   * nanoseconds.
   */
  private long lastTickNanos = Long.MIN_VALUE;
  /**
   * Long.MIN_VALUE means no hold is active, and Long.MAX_VALUE means the hold lasts until it is
   * cleared.
   */
  private long duckingExpiryNanos = Long.MIN_VALUE;
  /**
   * Holds the lowest target among overlapping requests; 1.0 means no reduction.
   */
  private float activeDuckingTarget = 1.0F;
  private AdaptiveAudioEnvironment environment = AdaptiveAudioEnvironment.NEUTRAL;

  public AdaptiveAudioController(AdaptiveAudioSettingsService settingsService) {
    this(settingsService, new AdaptiveEnvironmentDspProfileResolver());
  }

  AdaptiveAudioController(
      AdaptiveAudioSettingsService settingsService,
      AdaptiveEnvironmentDspProfileResolver dspProfileResolver) {
    this.settingsService = Objects.requireNonNull(settingsService, "settingsService");
    this.dspProfileResolver = Objects.requireNonNull(dspProfileResolver, "dspProfileResolver");
  }

  public void onClientTick() {
    onClientTick(System.nanoTime());
  }

  /**
   * The clock is passed in so time can be supplied directly; the public overload passes
   * System.nanoTime().
   */
  void onClientTick(long nowNanos) {
    AdaptiveAudioSettings settings = settingsService.settings();
    long elapsed = lastTickNanos == Long.MIN_VALUE ? FIRST_TICK_DELTA_NANOS : nowNanos - lastTickNanos;
    lastTickNanos = nowNanos;
    // Disabled or expired ducking resets both the hold and the mixer target. A live hold re-sends
    // its target every tick.
    if (!settings.enabled()) {
      clearTimedDucking();
      mixer.clearDucking();
    } else if (duckingExpiryNanos == Long.MIN_VALUE || nowNanos >= duckingExpiryNanos) {
      clearTimedDucking();
      mixer.clearDucking();
    } else {
      mixer.requestDucking(activeDuckingTarget);
    }
    // This runs on every tick whatever branch ran, so the environment ramp keeps moving; while
    // settings are disabled the mixer itself snaps ducking back to 1.0.
    mixer.onClientTick(elapsed, settings);
  }

  public float outputMultiplier() {
    return mixer.outputMultiplier(settingsService.settings());
  }

  public AudioDspProfile dspProfile() {
    AdaptiveAudioSettings settings = settingsService.settings();
    return dspProfileResolver.resolve(environment, settings.environmentEffectsEnabled());
  }

  public AdaptiveAudioSettings settings() {
    return settingsService.settings();
  }

  public AdaptiveAudioMixSnapshot snapshot() {
    return mixer.snapshot(settingsService.settings());
  }

  public void setEnabled(boolean value) {
    settingsService.setEnabled(value);
    if (!value) {
      clearTimedDucking();
      mixer.clearDucking();
    }
  }

  public void setEnvironmentEffectsEnabled(boolean value) {
    settingsService.setEnvironmentEffectsEnabled(value);
  }

  public void setDuckingFloor(float value) {
    settingsService.setDuckingFloor(value);
  }

  public void setDuckingAttackMillis(int value) {
    settingsService.setDuckingAttackMillis(value);
  }

  public void setDuckingReleaseMillis(int value) {
    settingsService.setDuckingReleaseMillis(value);
  }

  public void requestDucking(float targetMultiplier) {
    if (!Float.isFinite(targetMultiplier) || targetMultiplier < 0.0F || targetMultiplier > 1.0F) {
      throw new IllegalArgumentException("targetMultiplier must be within [0.0, 1.0]");
    }
    if (!settingsService.settings().enabled()) {
      return;
    }
    // A timed hold that has already expired no longer counts, even before the next tick clears it.
    if (System.nanoTime() >= duckingExpiryNanos) {
      clearTimedDucking();
    }
    // After the reset above, a hold with no prior request starts from 1.0, so the new target wins.
    // A live hold keeps the lower value; for example, active 0.5 and request 0.7 keeps 0.5.
    activeDuckingTarget = Math.min(activeDuckingTarget, targetMultiplier);
    // Held until cleared explicitly.
    duckingExpiryNanos = Long.MAX_VALUE;
    mixer.requestDucking(activeDuckingTarget);
  }

  public void requestDucking(float targetMultiplier, int holdMillis) {
    // Validation runs before the enabled check, so bad arguments throw even when adaptive audio is
    // off.
    validateRequest(targetMultiplier, holdMillis);
    if (!settingsService.settings().enabled()) {
      return;
    }
    requestDucking(targetMultiplier, holdMillis, System.nanoTime());
  }

  public boolean requestGameplayDucking(float targetMultiplier, int holdMillis) {
    validateRequest(targetMultiplier, holdMillis);
    AdaptiveAudioSettings settings = settingsService.settings();
    if (!settings.enabled()) {
      return false;
    }
    requestDucking(targetMultiplier, holdMillis, System.nanoTime());
    // Reports whether the mixer lowered its ducking level at once, without waiting for the next
    // tick.
    return mixer.applyImmediateDuckingResponse(settings);
  }

  void requestDucking(float targetMultiplier, int holdMillis, long nowNanos) {
    validateRequest(targetMultiplier, holdMillis);
    // holdMillis is at most 10000, so the product fits in a long and saturatingAdd only matters
    // for a nowNanos near Long.MAX_VALUE. For example, 650 ms becomes 650000000 ns.
    long expiryNanos = saturatingAdd(nowNanos, holdMillis * NANOS_PER_MILLI);
    // An absent or expired hold starts fresh with the new target, even if that target is higher
    // than the old one.
    if (duckingExpiryNanos == Long.MIN_VALUE || nowNanos >= duckingExpiryNanos) {
      activeDuckingTarget = targetMultiplier;
    } else {
      activeDuckingTarget = Math.min(activeDuckingTarget, targetMultiplier);
    }
    // A shorter new hold never shortens an existing one, and an untimed hold at Long.MAX_VALUE
    // stays untimed.
    duckingExpiryNanos = Math.max(duckingExpiryNanos, expiryNanos);
    mixer.requestDucking(activeDuckingTarget);
  }

  public void clearDucking() {
    clearTimedDucking();
    mixer.clearDucking();
  }

  public void setEnvironment(AdaptiveAudioEnvironment environment) {
    this.environment = Objects.requireNonNull(environment, "environment");
    // This one-argument form ramps the environment stage toward full volume, 1.0.
    mixer.setEnvironment(this.environment, 1.0F);
  }

  public void setEnvironment(AdaptiveAudioEnvironment environment, float targetMultiplier) {
    this.environment = Objects.requireNonNull(environment, "environment");
    mixer.setEnvironment(this.environment, targetMultiplier);
  }

  /**
   * Returns the mixer and hold state to their defaults and makes the next tick a zero-length first
   * tick. Stored settings are left unchanged.
   */
  public void resetTransientState() {
    mixer.reset();
    clearTimedDucking();
    environment = AdaptiveAudioEnvironment.NEUTRAL;
    lastTickNanos = Long.MIN_VALUE;
  }

  /**
   * The returned stage completes when the service's final save finishes.
   */
  public CompletionStage<Void> shutdown() {
    resetTransientState();
    return settingsService.shutdown();
  }

  private void clearTimedDucking() {
    duckingExpiryNanos = Long.MIN_VALUE;
    activeDuckingTarget = 1.0F;
  }

  /**
   * Uses the same ranges that AdaptiveDuckingTrigger enforces, so every preset passes.
   */
  private static void validateRequest(float targetMultiplier, int holdMillis) {
    if (!Float.isFinite(targetMultiplier) || targetMultiplier < 0.0F || targetMultiplier > 1.0F) {
      throw new IllegalArgumentException("targetMultiplier must be within [0.0, 1.0]");
    }
    if (holdMillis < 1 || holdMillis > 10_000) {
      throw new IllegalArgumentException("holdMillis must be within [1, 10000]");
    }
  }

  /**
   * Returns Long.MAX_VALUE instead of wrapping when a positive increment would overflow. Callers
   * always pass positive increments.
   */
  private static long saturatingAdd(long base, long increment) {
    if (increment > 0L && base > Long.MAX_VALUE - increment) {
      return Long.MAX_VALUE;
    }
    return base + increment;
  }
}
