package com.jaldarel.musicplayermod.client.audio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

/** Minecraft-config file access for the audio settings, with atomic replacement on save. */
public final class AudioSettingsStore {
    private static final System.Logger LOGGER = System.getLogger(AudioSettingsStore.class.getName());
    private static final String MOD_VOLUME_KEY = "modVolume";
    private static final String FOLLOW_MINECRAFT_MUSIC_VOLUME_KEY = "followMinecraftMusicVolume";
    private static final String PAUSE_WHEN_UNFOCUSED_KEY = "pauseWhenUnfocused";
    private static final String PAUSE_WHEN_GAME_PAUSED_KEY = "pauseWhenGamePaused";
    private static final String SUPPRESS_VANILLA_MUSIC_KEY = "suppressVanillaMusicWhilePlaying";

    private final Path path;

    public AudioSettingsStore(Path path) {
        // Absolute and normalized so save can take the parent directory for ordinary file names.
        this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
    }

    /**
     * Never throws for bad content. A read failure returns all defaults, and each missing or
     * unparseable key falls back to its own default.
     */
    public AudioSettings load() {
        AudioSettings defaults = AudioSettings.defaults();
        if (!Files.isRegularFile(path)) {
            return defaults;
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
        } catch (IOException | IllegalArgumentException failure) {
            LOGGER.log(System.Logger.Level.WARNING, "Unable to load audio settings from " + path, failure);
            return defaults;
        }

        return new AudioSettings(
                readVolume(properties, MOD_VOLUME_KEY, defaults.modVolume()),
                readBoolean(properties, FOLLOW_MINECRAFT_MUSIC_VOLUME_KEY, defaults.followMinecraftMusicVolume()),
                readBoolean(properties, PAUSE_WHEN_UNFOCUSED_KEY, defaults.pauseWhenUnfocused()),
                readBoolean(properties, PAUSE_WHEN_GAME_PAUSED_KEY, defaults.pauseWhenGamePaused()),
                readBoolean(properties, SUPPRESS_VANILLA_MUSIC_KEY, defaults.suppressVanillaMusicWhilePlaying()));
    }

    public void save(AudioSettings settings) throws IOException {
        Objects.requireNonNull(settings, "settings");
        Path parent = Objects.requireNonNull(path.getParent(), "path parent");
        Files.createDirectories(parent);

        Properties properties = new Properties();
        properties.setProperty(MOD_VOLUME_KEY, Float.toString(settings.modVolume()));
        properties.setProperty(FOLLOW_MINECRAFT_MUSIC_VOLUME_KEY, Boolean.toString(settings.followMinecraftMusicVolume()));
        properties.setProperty(PAUSE_WHEN_UNFOCUSED_KEY, Boolean.toString(settings.pauseWhenUnfocused()));
        properties.setProperty(PAUSE_WHEN_GAME_PAUSED_KEY, Boolean.toString(settings.pauseWhenGamePaused()));
        properties.setProperty(SUPPRESS_VANILLA_MUSIC_KEY, Boolean.toString(settings.suppressVanillaMusicWhilePlaying()));

        // A random name in the same directory keeps concurrent saves apart and the move on one
        // filesystem.
        Path temporary = parent.resolve(path.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary)) {
                properties.store(output, "Minecraft Music Player audio settings");
            }
            moveReplace(temporary, path);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static void moveReplace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Accepts only true or false, ignoring case and surrounding spaces. Anything else yields the
     * fallback.
     */
    private static boolean readBoolean(Properties properties, String key, boolean fallback) {
        String raw = properties.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        if ("true".equalsIgnoreCase(raw.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(raw.trim())) {
            return false;
        }
        return fallback;
    }

    /**
     * NaN, infinite and out-of-range values fall back here, because the AudioSettings constructor
     * would reject them.
     */
    private static float readVolume(Properties properties, String key, float fallback) {
        String raw = properties.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        try {
            float parsed = Float.parseFloat(raw.trim());
            return Float.isFinite(parsed) && parsed >= AudioSettings.MIN_VOLUME && parsed <= AudioSettings.MAX_VOLUME
                    ? parsed
                    : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
