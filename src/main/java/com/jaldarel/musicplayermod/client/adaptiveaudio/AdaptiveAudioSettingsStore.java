package com.jaldarel.musicplayermod.client.adaptiveaudio;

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

/** Minecraft-config file access for the adaptive audio settings, with atomic replacement. */
public final class AdaptiveAudioSettingsStore {

  private static final System.Logger LOGGER =
      System.getLogger(AdaptiveAudioSettingsStore.class.getName());
  private static final String ENABLED_KEY = "enabled";
  private static final String ENVIRONMENT_EFFECTS_ENABLED_KEY = "environmentEffectsEnabled";
  private static final String DUCKING_FLOOR_KEY = "duckingFloor";
  private static final String DUCKING_ATTACK_MILLIS_KEY = "duckingAttackMillis";
  private static final String DUCKING_RELEASE_MILLIS_KEY = "duckingReleaseMillis";

  private final Path path;

  public AdaptiveAudioSettingsStore(Path path) {
    // Absolute and normalized so save can take the parent directory for ordinary file names.
    this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
  }

  /**
   * Never throws for bad content. A read failure returns all defaults, and each missing or
   * unparseable key falls back to its own default.
   */
  public AdaptiveAudioSettings load() {
    AdaptiveAudioSettings defaults = AdaptiveAudioSettings.defaults();
    if (!Files.isRegularFile(path)) {
      return defaults;
    }

    Properties properties = new Properties();
    try (InputStream input = Files.newInputStream(path)) {
      properties.load(input);
    } catch (IOException | IllegalArgumentException failure) {
      LOGGER.log(
          System.Logger.Level.WARNING,
          "Unable to load adaptive audio settings from " + path,
          failure);
      return defaults;
    }

    return new AdaptiveAudioSettings(
        readBoolean(properties, ENABLED_KEY, defaults.enabled()),
        readBoolean(
            properties, ENVIRONMENT_EFFECTS_ENABLED_KEY, defaults.environmentEffectsEnabled()),
        readDuckingFloor(properties, DUCKING_FLOOR_KEY, defaults.duckingFloor()),
        readRamp(properties, DUCKING_ATTACK_MILLIS_KEY, defaults.duckingAttackMillis()),
        readRamp(properties, DUCKING_RELEASE_MILLIS_KEY, defaults.duckingReleaseMillis()));
  }

  public void save(AdaptiveAudioSettings settings) throws IOException {
    Objects.requireNonNull(settings, "settings");
    Path parent = Objects.requireNonNull(path.getParent(), "path parent");
    Files.createDirectories(parent);

    Properties properties = new Properties();
    properties.setProperty(ENABLED_KEY, Boolean.toString(settings.enabled()));
    properties.setProperty(
        ENVIRONMENT_EFFECTS_ENABLED_KEY, Boolean.toString(settings.environmentEffectsEnabled()));
    properties.setProperty(DUCKING_FLOOR_KEY, Float.toString(settings.duckingFloor()));
    properties.setProperty(
        DUCKING_ATTACK_MILLIS_KEY, Integer.toString(settings.duckingAttackMillis()));
    properties.setProperty(
        DUCKING_RELEASE_MILLIS_KEY, Integer.toString(settings.duckingReleaseMillis()));

    // A random name in the same directory keeps concurrent saves apart and the move on one
    // filesystem.
    Path temporary = parent.resolve(path.getFileName() + "." + UUID.randomUUID() + ".tmp");
    try {
      try (OutputStream output = Files.newOutputStream(temporary)) {
        properties.store(output, "Minecraft Music Player adaptive audio settings");
      }
      moveReplace(temporary, path);
    } finally {
      Files.deleteIfExists(temporary);
    }
  }

  private static void moveReplace(Path source, Path target) throws IOException {
    try {
      Files.move(
          source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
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
   * NaN, infinite and out-of-range values fall back here, because the AdaptiveAudioSettings
   * constructor would reject them.
   */
  private static float readDuckingFloor(Properties properties, String key, float fallback) {
    String raw = properties.getProperty(key);
    if (raw == null) {
      return fallback;
    }
    try {
      float parsed = Float.parseFloat(raw.trim());
      return Float.isFinite(parsed)
              && parsed >= AdaptiveAudioSettings.MIN_DUCKING_FLOOR
              && parsed <= AdaptiveAudioSettings.MAX_DUCKING_FLOOR
          ? parsed
          : fallback;
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  private static int readRamp(Properties properties, String key, int fallback) {
    String raw = properties.getProperty(key);
    if (raw == null) {
      return fallback;
    }
    try {
      int parsed = Integer.parseInt(raw.trim());
      return parsed >= AdaptiveAudioSettings.MIN_RAMP_MILLIS
              && parsed <= AdaptiveAudioSettings.MAX_RAMP_MILLIS
          ? parsed
          : fallback;
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }
}
