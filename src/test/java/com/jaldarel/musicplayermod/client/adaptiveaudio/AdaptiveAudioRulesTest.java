/*
 * Unit tests for the adaptive-audio rules apart from the controller: the AdaptiveAudioMixer's
 * ducking, release and environment ramps, the environment classifier's priority order, the
 * environment-to-DSP resolver, and the gameplay sound classifier. The mixer takes the settings on
 * each call rather than keeping them, so one mixer can be queried with enabled and disabled
 * settings side by side. Tick times are nanoseconds built from MS.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class AdaptiveAudioRulesTest {

  private static final long MS = 1_000_000L;

  @Test
  void mixerBoundsDuckingByFloorAndRampsWithAttackThenRelease() {
    AdaptiveAudioMixer mixer = new AdaptiveAudioMixer();
    // The settings use a 0.4 floor, a 100 ms attack and a 1000 ms release.
    AdaptiveAudioSettings settings = new AdaptiveAudioSettings(true, true, 0.4F, 100, 1000);

    // Even though 0.1 is requested, the level reaches 0.7 after 30 ms and rests on the 0.4 floor
    // by 50 ms.
    mixer.requestDucking(0.1F);
    mixer.onClientTick(30 * MS, settings);
    assertEquals(0.7F, mixer.snapshot(settings).duckingMultiplier(), 1e-5F);
    mixer.onClientTick(50 * MS, settings);
    // Never below the floor, whatever the request.
    assertEquals(0.4F, mixer.outputMultiplier(settings), 1e-5F);

    mixer.clearDucking();
    // Release is ten times slower than attack; a stall counts as at most 250 ms.
    mixer.onClientTick(10_000 * MS, settings);
    assertEquals(0.65F, mixer.outputMultiplier(settings), 1e-5F);

    // Disabled settings give unity output and snap the ducking back.
    AdaptiveAudioSettings disabled = settings.withEnabled(false);
    mixer.requestDucking(0.1F);
    mixer.onClientTick(250 * MS, settings);
    // Disabled settings force unity output on read without touching the ducking state. The tick
    // with disabled settings then resets that state to 1.0, even though its timestamp 0 is earlier
    // than the last tick.
    assertEquals(1.0F, mixer.outputMultiplier(disabled));
    mixer.onClientTick(0L, disabled);
    assertEquals(1.0F, mixer.snapshot(settings).duckingMultiplier());
  }

  @Test
  void immediateDuckingResponseCoversMostOfTheGapOnce() {
    AdaptiveAudioMixer mixer = new AdaptiveAudioMixer();
    AdaptiveAudioSettings settings = AdaptiveAudioSettings.defaults();
    mixer.requestDucking(AdaptiveDuckingTrigger.CRITICAL.targetMultiplier());
    // The first immediate response covers 85% of the gap from 1.0 to the floor; with a floor of
    // 0.4, for example, that is 1 - 0.6 * 0.85 = 0.49. The second closes the remaining 15%
    // exactly, and the third returns false because nothing is left to cover.
    assertTrue(mixer.applyImmediateDuckingResponse(settings));
    float gap = 1.0F - settings.duckingFloor();
    assertEquals(1.0F - gap * 0.85F, mixer.snapshot(settings).duckingMultiplier(), 1e-5F);
    // A small remaining gap is closed, not overshot.
    assertTrue(mixer.applyImmediateDuckingResponse(settings));
    assertEquals(settings.duckingFloor(), mixer.snapshot(settings).duckingMultiplier(), 1e-6F);
    assertFalse(mixer.applyImmediateDuckingResponse(settings));
  }

  @Test
  void environmentMultiplierRampsOverHalfASecond() {
    AdaptiveAudioMixer mixer = new AdaptiveAudioMixer();
    AdaptiveAudioSettings settings = AdaptiveAudioSettings.defaults();
    mixer.setEnvironment(AdaptiveAudioEnvironment.CAVE, 0.5F);
    // The level moves 1.0 per 500 ms, so 100 ms toward the 0.5 target gives 1.0 - 0.2 = 0.8.
    mixer.onClientTick(100 * MS, settings);
    assertEquals(0.8F, mixer.outputMultiplier(settings), 1e-5F);
    mixer.setPlaybackFadeMultiplier(0.5F);
    // The playback fade multiplies the environment level: 0.8 * 0.5 = 0.4.
    assertEquals(0.4F, mixer.outputMultiplier(settings), 1e-5F);
    // reset clears the fade and the environment together, giving unity and NEUTRAL.
    mixer.reset();
    assertEquals(1.0F, mixer.outputMultiplier(settings));
    assertEquals(AdaptiveAudioEnvironment.NEUTRAL, mixer.snapshot(settings).environment());
  }

  @Test
  void environmentClassifierPriorities() {
    AdaptiveEnvironmentClassifier classifier = new AdaptiveEnvironmentClassifier();
    assertEquals(AdaptiveAudioEnvironment.NEUTRAL,
        classifier.classify(new AdaptiveEnvironmentObservation(false, true, true, false, false)));
    assertEquals(AdaptiveAudioEnvironment.NEUTRAL,
        classifier.classify(AdaptiveEnvironmentObservation.unloaded()));
    assertEquals(AdaptiveAudioEnvironment.UNDERWATER,
        classifier.classify(new AdaptiveEnvironmentObservation(true, true, true, false, false)));
    assertEquals(AdaptiveAudioEnvironment.NETHER,
        classifier.classify(new AdaptiveEnvironmentObservation(true, false, true, false, false)));
    assertEquals(AdaptiveAudioEnvironment.END,
        classifier.classify(new AdaptiveEnvironmentObservation(true, false, false, true, true)));
    assertEquals(AdaptiveAudioEnvironment.OPEN_WORLD,
        classifier.classify(new AdaptiveEnvironmentObservation(true, false, false, false, true)));
    assertEquals(AdaptiveAudioEnvironment.CAVE,
        classifier.classify(new AdaptiveEnvironmentObservation(true, false, false, false, false)));
  }

  @Test
  void dspResolverIsNeutralInOpenWorldOrWhenEffectsAreOff() {
    AdaptiveEnvironmentDspProfileResolver resolver = new AdaptiveEnvironmentDspProfileResolver();
    for (AdaptiveAudioEnvironment environment : AdaptiveAudioEnvironment.values()) {
      AudioDspProfile on = resolver.resolve(environment, true);
      boolean plain = environment == AdaptiveAudioEnvironment.NEUTRAL
          || environment == AdaptiveAudioEnvironment.OPEN_WORLD;
      assertEquals(plain, on.isNeutral(), environment.name());
      assertEquals(AudioDspProfile.NEUTRAL, resolver.resolve(environment, false));
    }
  }

  @Test
  void soundClassifierTiersAndNamespaces() {
    GameplaySoundDuckingClassifier classifier = new GameplaySoundDuckingClassifier();
    // Ids are trimmed and matched without regard to case, with or without the "minecraft:"
    // namespace.
    assertEquals(Optional.of(AdaptiveDuckingTrigger.CRITICAL), classifier.classify(" Minecraft:Entity.TNT.Primed "));
    assertEquals(Optional.of(AdaptiveDuckingTrigger.MAJOR), classifier.classify("entity.warden.roar"));
    assertEquals(Optional.of(AdaptiveDuckingTrigger.DANGER), classifier.classify("entity.arrow.hit_player"));
    assertEquals(Optional.of(AdaptiveDuckingTrigger.DANGER), classifier.classify("entity.small_fireball.explode"));
    assertEquals(Optional.of(AdaptiveDuckingTrigger.COMBAT), classifier.classify("entity.player.attack.sweep"));
    // An id that only contains "attack" outside an entity sound gets no trigger, so matching is
    // not a bare substring test. Blank and null ids also give empty.
    assertEquals(Optional.empty(), classifier.classify("block.anvil.attack"));
    assertEquals(Optional.empty(), classifier.classify("entity.player.small_fall"));
    assertEquals(Optional.empty(), classifier.classify("  "));
    assertEquals(Optional.empty(), classifier.classify(null));
  }
}
