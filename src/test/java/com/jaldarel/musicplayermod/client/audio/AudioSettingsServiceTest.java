/*
 * Round-trips AudioSettingsService through its properties file. The test builds a real
 * PlayerService on the JavaSound backend, changes every audio setting, shuts the service down, and
 * builds a second service over the same file, expecting identical settings. The adaptive
 * controller supplies the output multiplier, as in the client wiring. Both long-lived services are
 * shut down in a finally block.
 */
package com.jaldarel.musicplayermod.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaldarel.musicplayermod.client.adaptiveaudio.AdaptiveAudioController;
import com.jaldarel.musicplayermod.client.adaptiveaudio.AdaptiveAudioSettingsService;
import com.jaldarel.musicplayermod.client.adaptiveaudio.AdaptiveAudioSettingsStore;
import com.jaldarel.musicplayermod.core.application.DefaultAudioEngine;
import com.jaldarel.musicplayermod.core.application.PlayerService;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioSettingsServiceTest {

    @TempDir
    Path dir;

    @Test
    void everyAudioSettingIsBackAfterShutdownAndRebuild() {
        // A Minecraft instance rooted at the temporary directory is created before any service;
        // the reference is not kept.
        new Minecraft(dir.toFile());
        // The source opener throws for every source, so the backend can be built but can never
        // open media.
        PlayerService player = new PlayerService(new DefaultAudioEngine(new JavaSoundAudioBackendFactory(source -> {
            throw new FileNotFoundException(source.toString());
        }).create()));
        Path file = dir.resolve("config/jaldarel/audio-settings.properties");
        AdaptiveAudioController adaptive = new AdaptiveAudioController(new AdaptiveAudioSettingsService(
                new AdaptiveAudioSettingsStore(dir.resolve("config/jaldarel/adaptive-audio-settings.properties"))));
        try {
            // As MusicPlayerClientServices builds it.
            AudioSettingsService first = new AudioSettingsService(player, new AudioSettingsStore(file),
                    adaptive::outputMultiplier);
            AudioSettings defaults = first.settings();
            // The volume is set to 0.25 and every boolean is flipped; the second assertion below
            // also fixes the AudioSettings constructor order.
            first.setModVolume(0.25F);
            first.setFollowMinecraftMusicVolume(!defaults.followMinecraftMusicVolume());
            first.setPauseWhenUnfocused(!defaults.pauseWhenUnfocused());
            first.setPauseWhenGamePaused(!defaults.pauseWhenGamePaused());
            first.setSuppressVanillaMusicWhilePlaying(!defaults.suppressVanillaMusicWhilePlaying());
            AudioSettings changed = first.settings();
            // Joining shutdown makes sure the settings were saved before the second service reads
            // the file.
            first.shutdown().toCompletableFuture().join();

            AudioSettingsService second = new AudioSettingsService(player, new AudioSettingsStore(file),
                    adaptive::outputMultiplier);
            assertEquals(changed, second.settings());
            assertEquals(new AudioSettings(0.25F, !defaults.followMinecraftMusicVolume(), !defaults.pauseWhenUnfocused(),
                    !defaults.pauseWhenGamePaused(), !defaults.suppressVanillaMusicWhilePlaying()), changed);
            second.shutdown().toCompletableFuture().join();
        } finally {
            // These shutdowns run even when an assertion fails, so neither service's background
            // work outlives the test.
            adaptive.shutdown().toCompletableFuture().join();
            player.shutdown().toCompletableFuture().join();
        }
    }
}
