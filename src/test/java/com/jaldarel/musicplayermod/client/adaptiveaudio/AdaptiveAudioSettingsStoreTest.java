/*
 * Checks that AdaptiveAudioSettingsStore.load validates each key on its own: an unparsable or
 * out-of-range value falls back to that key's default, while valid keys in the same file are kept.
 * Each assertion uses a new store reading the rewritten file.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptiveAudioSettingsStoreTest {

  @TempDir Path dir;

  @Test
  void badKeysFallBackOneByOneAndTheRestIsKept() throws Exception {
    Path file = dir.resolve("adaptive-audio-settings.properties");
    AdaptiveAudioSettings defaults = AdaptiveAudioSettings.defaults();
    // "maybe", NaN, 0 and "abc" are all rejected, so only the flipped environmentEffectsEnabled
    // survives.
    Files.writeString(file, "enabled=maybe\nenvironmentEffectsEnabled=" + !defaults.environmentEffectsEnabled()
        + "\nduckingFloor=NaN\nduckingAttackMillis=0\nduckingReleaseMillis=abc\n");
    assertEquals(defaults.withEnvironmentEffectsEnabled(!defaults.environmentEffectsEnabled()),
        new AdaptiveAudioSettingsStore(file).load());

    // A 1.5 floor and a 30001 ms attack are out of range and revert, keys missing from the file
    // take defaults, and the 2000 ms release is kept.
    Files.writeString(file, "duckingFloor=1.5\nduckingAttackMillis=30001\nduckingReleaseMillis=2000\n");
    assertEquals(defaults.withDuckingReleaseMillis(2000), new AdaptiveAudioSettingsStore(file).load());
  }
}
