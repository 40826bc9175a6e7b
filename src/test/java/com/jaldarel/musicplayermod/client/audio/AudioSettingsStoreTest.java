/*
 * Checks that the audio settings store falls back to defaults for bad or unreadable input, both
 * key by key and for the whole file, and that load reads back what save writes. Each test builds
 * its own store over a path in the JUnit temporary folder, so no state is shared between them.
 */
package com.jaldarel.musicplayermod.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioSettingsStoreTest {

    @TempDir
    Path dir;

    @Test
    void badVolumeFallsBackToDefaultAndOtherKeysAreKept() throws Exception {
        Path file = dir.resolve("config/jaldarel/audio-settings.properties");
        AudioSettings defaults = AudioSettings.defaults();
        // Seven, NaN and a non-number are each expected to be rejected as a volume. The value is
        // also passed as the assertion message, so a failure names the case that broke.
        for (String volume : new String[] {"7", "NaN", "abc"}) {
            Files.createDirectories(file.getParent());
            // Every boolean is written as the opposite of its default, so a kept value can be told
            // apart from a fallback. The store is expected to treat yes as invalid and keep the
            // suppress default.
            Files.writeString(file, "modVolume=" + volume
                    + "\nfollowMinecraftMusicVolume=" + !defaults.followMinecraftMusicVolume()
                    + "\npauseWhenUnfocused=" + !defaults.pauseWhenUnfocused()
                    + "\npauseWhenGamePaused=" + !defaults.pauseWhenGamePaused()
                    + "\nsuppressVanillaMusicWhilePlaying=yes\n");
            AudioSettings loaded = new AudioSettingsStore(file).load();
            assertEquals(new AudioSettings(defaults.modVolume(), !defaults.followMinecraftMusicVolume(),
                    !defaults.pauseWhenUnfocused(), !defaults.pauseWhenGamePaused(),
                    defaults.suppressVanillaMusicWhilePlaying()), loaded, volume);
        }
    }

    @Test
    void missingOrUnreadableFileGivesDefaultsAndSaveReplacesIt() throws Exception {
        Path file = dir.resolve("audio-settings.properties");
        AudioSettingsStore store = new AudioSettingsStore(file);
        assertEquals(AudioSettings.defaults(), store.load());

        // A broken escape makes Properties.load fail.
        Files.writeString(file, "modVolume=0.2\nfollowMinecraftMusicVolume=\\uZZZZ\n");
        assertEquals(AudioSettings.defaults(), store.load());

        AudioSettings saved = AudioSettings.defaults().withModVolume(0.3F).withPauseWhenUnfocused(false);
        store.save(saved);
        assertEquals(saved, store.load());
        // Only the settings file may remain in the folder after save, so any temporary file
        // written beside it must be gone.
        try (var files = Files.list(dir)) {
            assertEquals(1, files.count(), "no temporary file is left behind");
        }

        // A plain file where the folder should be: save reports it, load still gives defaults.
        Path blocked = dir.resolve("blocked");
        Files.writeString(blocked, "x");
        AudioSettingsStore blockedStore = new AudioSettingsStore(blocked.resolve("audio-settings.properties"));
        assertThrows(IOException.class, () -> blockedStore.save(saved));
        assertEquals(AudioSettings.defaults(), blockedStore.load());
    }
}
