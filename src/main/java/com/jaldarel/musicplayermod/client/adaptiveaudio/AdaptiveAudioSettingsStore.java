/*
 * Loads and saves the five adaptive audio settings as a properties file at one fixed path, using
 * the shared SettingsPropertiesFile helpers. load starts from AdaptiveAudioSettings.defaults() and
 * falls back one key at a time. A missing or unreadable file therefore yields the defaults, and
 * one bad value resets only its own setting. The ducking floor is checked by readFloat against the
 * record's bounds, and both ramp durations by the local readRamp. save writes all five keys on
 * every call and replaces the whole file.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

import com.jaldarel.musicplayermod.client.settings.SettingsPropertiesFile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

import static com.jaldarel.musicplayermod.client.settings.SettingsPropertiesFile.readBoolean;
import static com.jaldarel.musicplayermod.client.settings.SettingsPropertiesFile.readFloat;

/** Minecraft-config file access for the adaptive audio settings, with atomic replacement. */
public final class AdaptiveAudioSettingsStore {

  /**
   * These strings are the on-disk keys. If one is renamed, load no longer finds the value already
   * stored and uses the default instead.
   */
  private static final String ENABLED_KEY = "enabled";
  private static final String ENVIRONMENT_EFFECTS_ENABLED_KEY = "environmentEffectsEnabled";
  private static final String DUCKING_FLOOR_KEY = "duckingFloor";
  private static final String DUCKING_ATTACK_MILLIS_KEY = "duckingAttackMillis";
  private static final String DUCKING_RELEASE_MILLIS_KEY = "duckingReleaseMillis";

  private final Path path;

  public AdaptiveAudioSettingsStore(Path path) {
    // Making the path absolute gives it a parent directory, which SettingsPropertiesFile.write
    // requires, even when the caller passes a bare file name.
    this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
  }

  /**
   * Never throws for bad file content; each unreadable or out-of-range value is replaced by the
   * matching default.
   */
  public AdaptiveAudioSettings load() {
    AdaptiveAudioSettings defaults = AdaptiveAudioSettings.defaults();
    Properties properties = SettingsPropertiesFile.read(path, "adaptive audio settings").orElse(null);
    if (properties == null) {
      return defaults;
    }

    return new AdaptiveAudioSettings(
        readBoolean(properties, ENABLED_KEY, defaults.enabled()),
        readBoolean(
            properties, ENVIRONMENT_EFFECTS_ENABLED_KEY, defaults.environmentEffectsEnabled()),
        readFloat(
            properties,
            DUCKING_FLOOR_KEY,
            AdaptiveAudioSettings.MIN_DUCKING_FLOOR,
            AdaptiveAudioSettings.MAX_DUCKING_FLOOR,
            defaults.duckingFloor()),
        readRamp(properties, DUCKING_ATTACK_MILLIS_KEY, defaults.duckingAttackMillis()),
        readRamp(properties, DUCKING_RELEASE_MILLIS_KEY, defaults.duckingReleaseMillis()));
  }

  /**
   * The values come from an already-built AdaptiveAudioSettings, so they are written without range
   * checks; load checks them again when reading back.
   */
  public void save(AdaptiveAudioSettings settings) throws IOException {
    Objects.requireNonNull(settings, "settings");

    Properties properties = new Properties();
    properties.setProperty(ENABLED_KEY, Boolean.toString(settings.enabled()));
    properties.setProperty(
        ENVIRONMENT_EFFECTS_ENABLED_KEY, Boolean.toString(settings.environmentEffectsEnabled()));
    properties.setProperty(DUCKING_FLOOR_KEY, Float.toString(settings.duckingFloor()));
    properties.setProperty(
        DUCKING_ATTACK_MILLIS_KEY, Integer.toString(settings.duckingAttackMillis()));
    properties.setProperty(
        DUCKING_RELEASE_MILLIS_KEY, Integer.toString(settings.duckingReleaseMillis()));

    SettingsPropertiesFile.write(path, properties, "adaptive audio settings");
  }

  /**
   * Accepts only a whole number within MIN_RAMP_MILLIS..MAX_RAMP_MILLIS inclusive, after trimming;
   * for example " 250 " parses to 250, while "12.5" or "abc" throws NumberFormatException and
   * gives the fallback.
   */
  private static int readRamp(Properties properties, String key, int fallback) {
    String raw = properties.getProperty(key);
    if (raw == null) {
      return fallback;
    }
    try {
      int parsed = Integer.parseInt(raw.trim());
      // A value that parses but lies outside the range also yields the fallback, not the nearest
      // bound, so the record constructor never sees it.
      return parsed >= AdaptiveAudioSettings.MIN_RAMP_MILLIS
              && parsed <= AdaptiveAudioSettings.MAX_RAMP_MILLIS
          ? parsed
          : fallback;
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }
}
