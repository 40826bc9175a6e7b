package com.jaldarel.musicplayermod.client.miniplayer;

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

/** Minecraft-config file access for the Mini Player settings, with atomic replacement on save. */
public final class MiniPlayerConfigStore {
    private static final System.Logger LOGGER = System.getLogger(MiniPlayerConfigStore.class.getName());
    private static final String ANCHOR_KEY = "anchor";
    private static final String LEGACY_KEYBIND_MIGRATION_KEY = "legacyKeybindMigrationCompleted";
    private static final String TRANSPORT_KEYBIND_ORDER_MIGRATION_KEY = "transportKeybindOrderMigrationCompleted";
    private static final String TRANSPORT_KEYBIND_ORDER_ROLLBACK_KEY = "transportKeybindOrderRollbackCompleted";

    private final Path path;

    public MiniPlayerConfigStore(Path path) {
        // Absolute and normalized so save can take the parent directory for ordinary file names.
        this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
    }

    /**
     * Never throws for bad content. A read failure returns all defaults, and each missing or
     * unparseable key falls back to its own default.
     */
    public MiniPlayerConfig load() {
        MiniPlayerConfig defaults = MiniPlayerConfig.defaults();
        if (!Files.isRegularFile(path)) {
            return defaults;
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
        } catch (IOException | IllegalArgumentException failure) {
            LOGGER.log(System.Logger.Level.WARNING, "Unable to load Mini Player settings from " + path, failure);
            return defaults;
        }

        return new MiniPlayerConfig(
                readAnchor(properties, ANCHOR_KEY, defaults.anchor()),
                readBoolean(properties, LEGACY_KEYBIND_MIGRATION_KEY, defaults.legacyKeybindMigrationCompleted()),
                readBoolean(properties, TRANSPORT_KEYBIND_ORDER_MIGRATION_KEY,
                        defaults.transportKeybindOrderMigrationCompleted()),
                readBoolean(properties, TRANSPORT_KEYBIND_ORDER_ROLLBACK_KEY,
                        defaults.transportKeybindOrderRollbackCompleted()));
    }

    public void save(MiniPlayerConfig config) throws IOException {
        Objects.requireNonNull(config, "config");
        Path parent = Objects.requireNonNull(path.getParent(), "path parent");
        Files.createDirectories(parent);

        Properties properties = new Properties();
        properties.setProperty(ANCHOR_KEY, config.anchor().commandName());
        properties.setProperty(LEGACY_KEYBIND_MIGRATION_KEY, Boolean.toString(config.legacyKeybindMigrationCompleted()));
        properties.setProperty(TRANSPORT_KEYBIND_ORDER_MIGRATION_KEY,
                Boolean.toString(config.transportKeybindOrderMigrationCompleted()));
        properties.setProperty(TRANSPORT_KEYBIND_ORDER_ROLLBACK_KEY,
                Boolean.toString(config.transportKeybindOrderRollbackCompleted()));

        // A random name in the same directory keeps concurrent saves apart and the move on one
        // filesystem.
        Path temporary = parent.resolve(path.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary)) {
                properties.store(output, "Minecraft Music Player Mini Player settings");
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

    private static MiniPlayerAnchor readAnchor(Properties properties, String key, MiniPlayerAnchor fallback) {
        String raw = properties.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        try {
            return MiniPlayerAnchor.fromCommand(raw);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
