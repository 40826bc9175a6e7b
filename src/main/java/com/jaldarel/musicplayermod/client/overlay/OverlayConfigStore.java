/*
 * Converts an OverlayConfig to and from a properties file at a fixed path through
 * SettingsPropertiesFile. load returns defaults when the read yields no properties, uses a per-key
 * default when a value is missing or malformed, and migrates older files: those lacking
 * vinylVisible, and those holding an earlier default vertical offset. save writes every key plus
 * the current layout version, so a file it wrote loads back without migration.
 */
package com.jaldarel.musicplayermod.client.overlay;

import com.jaldarel.musicplayermod.client.settings.SettingsPropertiesFile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

import static com.jaldarel.musicplayermod.client.settings.SettingsPropertiesFile.readBoolean;

/** Versioned Minecraft-config file access with atomic replacement for safe persistence. */
public final class OverlayConfigStore {
    private static final String ENABLED_KEY = "enabled";
    private static final String VINYL_VISIBLE_KEY = "vinylVisible";
    private static final String ANIMATIONS_ENABLED_KEY = "animationsEnabled";
    private static final String VINYL_STYLE_KEY = "vinylStyle";
    private static final String ANCHOR_KEY = "anchor";
    private static final String OFFSET_X_KEY = "offsetX";
    private static final String OFFSET_Y_KEY = "offsetY";
    private static final String LAYOUT_VERSION_KEY = "layoutVersion";
    /**
     * Files without this key are read as version 1, which makes them eligible for both offset
     * migrations in load.
     */
    private static final int CURRENT_LAYOUT_VERSION = 5;
    private static final int LAYOUT_V1_DEFAULT_OFFSET_Y = 10;
    private static final int LAYOUT_V2_DEFAULT_OFFSET_Y = 2;

    private final Path path;

    public OverlayConfigStore(Path path) {
        // Resolved to an absolute, normalized path once, against the working directory at
        // construction.
        this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
    }

    public Path path() {
        return path;
    }

    public OverlayConfig load() {
        OverlayConfig defaults = OverlayConfig.defaults();
        Properties properties = SettingsPropertiesFile.read(path, "overlay settings").orElse(null);
        if (properties == null) {
            return defaults;
        }

        // Example: a file with enabled=false and no vinylVisible loads as enabled=true,
        // vinylVisible=false; a file with enabled=false and vinylVisible=true keeps both values.
        boolean legacyEnabled = readBoolean(properties, ENABLED_KEY, defaults.enabled());
        boolean visible = readLegacyAwareVinylVisibility(
                properties, legacyEnabled, defaults.vinylVisible());
        // Legacy files used "enabled" for vinyl visibility, so the HUD itself stays on for them.
        boolean enabled = !properties.containsKey(VINYL_VISIBLE_KEY) || legacyEnabled;
        boolean animationsEnabled = readBoolean(
                properties, ANIMATIONS_ENABLED_KEY, defaults.animationsEnabled());
        OverlayVinylStyle vinylStyle = OverlayVinylStyle.fromConfig(
                properties.getProperty(VINYL_STYLE_KEY), defaults.vinylStyle());
        OverlayAnchor anchor = readAnchor(properties, ANCHOR_KEY, defaults.anchor());
        int offsetX = readOffset(properties, OFFSET_X_KEY, defaults.offsetX());
        int offsetY = readOffset(properties, OFFSET_Y_KEY, defaults.offsetY());
        // A missing or unparseable layoutVersion counts as 1, the oldest layout.
        int layoutVersion = readInteger(properties, LAYOUT_VERSION_KEY, 1);
        // Only a top-middle overlay with zero horizontal offset is migrated; every other placement
        // keeps its stored offsets.
        if (anchor == OverlayAnchor.TOP_MIDDLE && offsetX == 0) {
            // Older layout versions stored their default vertical offset; migrate it to the current default.
            if (layoutVersion < 2 && offsetY == LAYOUT_V1_DEFAULT_OFFSET_Y) {
                offsetY = LAYOUT_V2_DEFAULT_OFFSET_Y;
            }
            if (layoutVersion < 5 && offsetY == LAYOUT_V2_DEFAULT_OFFSET_Y) {
                offsetY = defaults.offsetY();
            }
        }

        return new OverlayConfig(
                enabled, visible, animationsEnabled, vinylStyle, anchor, offsetX, offsetY);
    }

    public void save(OverlayConfig config) throws IOException {
        Objects.requireNonNull(config, "config");

        Properties properties = new Properties();
        properties.setProperty(ENABLED_KEY, Boolean.toString(config.enabled()));
        properties.setProperty(VINYL_VISIBLE_KEY, Boolean.toString(config.vinylVisible()));
        properties.setProperty(
                ANIMATIONS_ENABLED_KEY, Boolean.toString(config.animationsEnabled()));
        // The style is stored by constant name, which fromConfig reads back case-insensitively;
        // the anchor uses its lower-case command name, which fromCommand accepts.
        properties.setProperty(VINYL_STYLE_KEY, config.vinylStyle().name());
        properties.setProperty(ANCHOR_KEY, config.anchor().commandName());
        properties.setProperty(OFFSET_X_KEY, Integer.toString(config.offsetX()));
        properties.setProperty(OFFSET_Y_KEY, Integer.toString(config.offsetY()));
        // Stamping version 5 makes the next load skip both migration steps.
        properties.setProperty(LAYOUT_VERSION_KEY, Integer.toString(CURRENT_LAYOUT_VERSION));

        SettingsPropertiesFile.write(path, properties, "overlay settings");
    }

    private static boolean readLegacyAwareVinylVisibility(Properties properties,
            boolean legacyEnabled, boolean fallback) {
        if (!properties.containsKey(VINYL_VISIBLE_KEY)) {
            // With vinylVisible absent, the old enabled value decides visibility and the fallback
            // is unused.
            return legacyEnabled;
        }
        return readBoolean(properties, VINYL_VISIBLE_KEY, fallback);
    }

    private static OverlayAnchor readAnchor(Properties properties, String key, OverlayAnchor fallback) {
        String raw = properties.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        try {
            return OverlayAnchor.fromCommand(raw);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    private static int readInteger(Properties properties, String key, int fallback) {
        String raw = properties.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int readOffset(Properties properties, String key, int fallback) {
        String raw = properties.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        try {
            int parsed = Integer.parseInt(raw.trim());
            // Out-of-range values fall back here so the OverlayConfig constructor in load cannot
            // throw for offsets: offsetX=20000 loads as 0, and 10000 is kept.
            return Math.abs(parsed) <= OverlayConfig.MAX_ABSOLUTE_OFFSET ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
