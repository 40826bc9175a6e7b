/*
 * Loads and saves the five general audio settings as a properties file, through the shared
 * SettingsPropertiesFile helpers. load starts from AudioSettings.defaults(). Every key that is
 * absent, malformed or out of range keeps its default, and a missing or unreadable file yields the
 * defaults unchanged. save rebuilds the full key set from one AudioSettings value and replaces the
 * file in one step, so the file never holds half of an old save and half of a new one.
 */
package com.jaldarel.musicplayermod.client.audio;

import com.jaldarel.musicplayermod.client.settings.SettingsPropertiesFile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

import static com.jaldarel.musicplayermod.client.settings.SettingsPropertiesFile.readBoolean;
import static com.jaldarel.musicplayermod.client.settings.SettingsPropertiesFile.readFloat;

/** Minecraft-config file access for the audio settings, with atomic replacement on save. */
public final class AudioSettingsStore {
    /**
     * On-disk key names; changing one orphans the value already stored under the old name.
     */
    private static final String MOD_VOLUME_KEY = "modVolume";
    private static final String FOLLOW_MINECRAFT_MUSIC_VOLUME_KEY = "followMinecraftMusicVolume";
    private static final String PAUSE_WHEN_UNFOCUSED_KEY = "pauseWhenUnfocused";
    private static final String PAUSE_WHEN_GAME_PAUSED_KEY = "pauseWhenGamePaused";
    private static final String SUPPRESS_VANILLA_MUSIC_KEY = "suppressVanillaMusicWhilePlaying";

    private final Path path;

    public AudioSettingsStore(Path path) {
        // An absolute path always has a parent, which write needs in order to create the directory
        // and the temporary file beside the target.
        this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
    }

    public AudioSettings load() {
        AudioSettings defaults = AudioSettings.defaults();
        Properties properties = SettingsPropertiesFile.read(path, "audio settings").orElse(null);
        if (properties == null) {
            return defaults;
        }

        // The argument order must match the AudioSettings record components; the volume is bounded
        // by MIN_VOLUME..MAX_VOLUME, so for example a stored "7" above the maximum reverts to the
        // default volume.
        return new AudioSettings(
                readFloat(properties, MOD_VOLUME_KEY, AudioSettings.MIN_VOLUME, AudioSettings.MAX_VOLUME, defaults.modVolume()),
                readBoolean(properties, FOLLOW_MINECRAFT_MUSIC_VOLUME_KEY, defaults.followMinecraftMusicVolume()),
                readBoolean(properties, PAUSE_WHEN_UNFOCUSED_KEY, defaults.pauseWhenUnfocused()),
                readBoolean(properties, PAUSE_WHEN_GAME_PAUSED_KEY, defaults.pauseWhenGamePaused()),
                readBoolean(properties, SUPPRESS_VANILLA_MUSIC_KEY, defaults.suppressVanillaMusicWhilePlaying()));
    }

    /**
     * Throws IOException when the directory, the temporary file or the move fails; the caller
     * decides whether to retry or report.
     */
    public void save(AudioSettings settings) throws IOException {
        Objects.requireNonNull(settings, "settings");

        Properties properties = new Properties();
        properties.setProperty(MOD_VOLUME_KEY, Float.toString(settings.modVolume()));
        properties.setProperty(FOLLOW_MINECRAFT_MUSIC_VOLUME_KEY, Boolean.toString(settings.followMinecraftMusicVolume()));
        properties.setProperty(PAUSE_WHEN_UNFOCUSED_KEY, Boolean.toString(settings.pauseWhenUnfocused()));
        properties.setProperty(PAUSE_WHEN_GAME_PAUSED_KEY, Boolean.toString(settings.pauseWhenGamePaused()));
        properties.setProperty(SUPPRESS_VANILLA_MUSIC_KEY, Boolean.toString(settings.suppressVanillaMusicWhilePlaying()));

        SettingsPropertiesFile.write(path, properties, "audio settings");
    }
}
