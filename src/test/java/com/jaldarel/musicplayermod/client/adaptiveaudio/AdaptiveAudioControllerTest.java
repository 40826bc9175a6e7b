/*
 * Exercises AdaptiveAudioController, wired as the client services wire it, over a settings file in
 * a per-test temporary directory. The tests cover persistence across a restart, gameplay ducking
 * with a hold and release, the DSP profile handed on for a classified environment, and how
 * overlapping ducking requests merge. Time is passed to onClientTick and requestDucking as
 * nanosecond values. The tests move the clock by adding multiples of MS instead of sleeping, so
 * every ramp step is deterministic.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;
import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptiveAudioControllerTest {

  /**
   * Nanoseconds per millisecond, for building tick timestamps.
   */
  private static final long MS = 1_000_000L;

  @TempDir Path dir;

  /**
   * Each call builds a new controller over the same file path, so a second call reads whatever the
   * first one persisted.
   */
  private AdaptiveAudioController controller() {
    // As MusicPlayerClientServices builds it.
    return new AdaptiveAudioController(new AdaptiveAudioSettingsService(
        new AdaptiveAudioSettingsStore(dir.resolve("config/jaldarel/adaptive-audio-settings.properties"))));
  }

  @Test
  void settingsChangedThroughControllerAreBackAfterRestart() {
    AdaptiveAudioController first = controller();
    AdaptiveAudioSettings defaults = first.settings();
    // Every setting is moved away from its default so that reading defaults back cannot pass the
    // restart check. The assertNotEquals below guards that.
    first.setEnabled(!defaults.enabled());
    first.setEnvironmentEffectsEnabled(!defaults.environmentEffectsEnabled());
    first.setDuckingFloor(0.35F);
    first.setDuckingAttackMillis(120);
    first.setDuckingReleaseMillis(900);
    AdaptiveAudioSettings changed = first.settings();
    // shutdown returns a stage, and joining it before building the second controller makes sure
    // the settings were written before they are read.
    first.shutdown().toCompletableFuture().join();

    assertEquals(changed, controller().settings());
    assertNotEquals(defaults, changed);
  }

  @Test
  void gameplaySoundDucksMusicAndReleasesAfterHold() {
    AdaptiveAudioController controller = controller();
    GameplaySoundDuckingClassifier classifier = new GameplaySoundDuckingClassifier();
    // Ordinary step sounds give no trigger, while a sound id without the "minecraft:" namespace is
    // still recognised.
    assertTrue(classifier.classify("minecraft:block.stone.step").isEmpty());
    assertTrue(classifier.classify("entity.warden.roar").isPresent());

    long start = System.nanoTime();
    // The first tick sets the controller's time base before any ducking request.
    controller.onClientTick(start);
    AdaptiveDuckingTrigger trigger = classifier.classify("minecraft:entity.generic.explode").orElseThrow();
    // The request is accepted and lowers the multiplier at once, with no further tick needed.
    assertTrue(controller.requestGameplayDucking(trigger.targetMultiplier(), trigger.holdMillis()));
    float ducked = controller.outputMultiplier();
    assertTrue(ducked < 1.0F);

    // Inside the hold the level settles at the floor and stays there.
    controller.onClientTick(start + 100 * MS);
    controller.onClientTick(start + 150 * MS);
    float floor = controller.settings().duckingFloor();
    // However deep the trigger asks to go, the level settles exactly on the settings floor.
    assertEquals(floor, controller.outputMultiplier(), 1e-6F);

    // After the hold it ramps back up over several ticks.
    long holdEnd = start + trigger.holdMillis() * MS;
    controller.onClientTick(holdEnd - 50 * MS);
    assertEquals(floor, controller.outputMultiplier(), 1e-6F);
    controller.onClientTick(holdEnd);
    controller.onClientTick(holdEnd + 50 * MS);
    float rising = controller.outputMultiplier();
    assertTrue(rising > floor && rising < 1.0F, "partly released: " + rising);
    // Ten more 50 ms ticks must land exactly on 1.0, so the release ramp clamps at unity rather
    // than creeping toward it.
    for (int i = 2; i < 12; i++) {
      controller.onClientTick(holdEnd + i * 50 * MS);
    }
    assertEquals(1.0F, controller.outputMultiplier());
  }

  @Test
  void environmentObservationGivesDspProfileTheControllerHandsOn() {
    AdaptiveAudioController controller = controller();
    AdaptiveEnvironmentClassifier classifier = new AdaptiveEnvironmentClassifier();
    assertEquals(AudioDspProfile.NEUTRAL, controller.dspProfile());

    // Going by the classifier priority test, these three observations classify as UNDERWATER,
    // NETHER and CAVE in turn.
    controller.setEnvironment(classifier.classify(new AdaptiveEnvironmentObservation(true, true, false, false, true)));
    AudioDspProfile underwater = controller.dspProfile();
    controller.setEnvironment(classifier.classify(new AdaptiveEnvironmentObservation(true, false, true, false, false)));
    AudioDspProfile nether = controller.dspProfile();
    controller.setEnvironment(classifier.classify(new AdaptiveEnvironmentObservation(true, false, false, false, false)));
    AudioDspProfile cave = controller.dspProfile();

    assertEquals(3, Set.of(underwater, nether, cave).size());
    assertFalse(underwater.isNeutral() || nether.isNeutral() || cave.isNeutral());
    // Underwater muffles hardest.
    assertTrue(underwater.lowPassCutoffHz() < nether.lowPassCutoffHz());
    assertTrue(underwater.lowPassCutoffHz() < cave.lowPassCutoffHz());

    // Switching effects off gives NEUTRAL without a new environment being set.
    controller.setEnvironmentEffectsEnabled(false);
    assertEquals(AudioDspProfile.NEUTRAL, controller.dspProfile());
  }

  @Test
  void overlappingHoldsKeepDeepestTargetAndLatestExpiryThenStartFresh() {
    AdaptiveAudioController controller = controller();
    // With a floor of 0 and 1 ms attack and release, ramps finish within one tick, so the snapshot
    // shows each target directly.
    controller.setDuckingFloor(0.0F);
    controller.setDuckingAttackMillis(1);
    controller.setDuckingReleaseMillis(1);
    long t = 1_000_000_000L;
    controller.onClientTick(t);

    // The second request is both shallower (0.9) and shorter (100 ms). The merged hold keeps the
    // 0.5 target and the t + 500 ms expiry rather than ending at t + 110 ms.
    controller.requestDucking(0.5F, 500, t);
    controller.requestDucking(0.9F, 100, t + 10 * MS);
    controller.onClientTick(t + 300 * MS);
    assertEquals(0.5F, controller.snapshot().duckingMultiplier(), 1e-6F);

    // The shorter second hold does not cut the first one short.
    controller.onClientTick(t + 450 * MS);
    assertEquals(0.5F, controller.snapshot().duckingMultiplier(), 1e-6F);
    controller.onClientTick(t + 520 * MS);
    assertEquals(1.0F, controller.snapshot().duckingMultiplier());

    // A request after expiry takes its own, shallower target.
    controller.requestDucking(0.9F, 100, t + 600 * MS);
    controller.onClientTick(t + 650 * MS);
    assertEquals(0.9F, controller.snapshot().duckingMultiplier(), 1e-6F);

    // Disabling drops the ducking at once.
    controller.setEnabled(false);
    assertEquals(1.0F, controller.outputMultiplier());
    assertFalse(controller.requestGameplayDucking(0.2F, 100));
  }
}
