/*
 * Static helpers shared by the settings stores for reading and replacing one .properties file.
 * read returns an empty Optional when the file is missing or cannot be parsed, and it logs only
 * the parse failure. write stores into a temporary file beside the target and then moves it over
 * the target, so readers see either the old or the new file. readBoolean and readFloat turn one
 * raw value into a typed one and return the caller's fallback for absent or invalid text.
 */
package com.jaldarel.musicplayermod.client.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

/** Reading and atomic replacement of the settings .properties files that the settings stores share. */
public final class SettingsPropertiesFile {
    private static final System.Logger LOGGER = System.getLogger(SettingsPropertiesFile.class.getName());

    private SettingsPropertiesFile() {
    }

    /** Empty when the file is missing or unreadable; a read failure is only logged. */
    public static Optional<Properties> read(Path path, String description) {
        // A missing path or a directory returns empty silently; only a real read failure is
        // logged.
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
            return Optional.of(properties);
        } catch (IOException | IllegalArgumentException failure) {
            LOGGER.log(System.Logger.Level.WARNING, "Unable to load " + description + " from " + path, failure);
            return Optional.empty();
        }
    }

    public static void write(Path path, Properties properties, String description) throws IOException {
        // A path without a parent cannot host the temporary file; the stores pass absolute paths
        // so that this holds.
        Path parent = Objects.requireNonNull(path.getParent(), "path parent");
        Files.createDirectories(parent);
        // A random name in the same directory keeps the move on one file system and keeps
        // concurrent writers from sharing a temporary file.
        Path temporary = parent.resolve(path.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary)) {
                properties.store(output, "Minecraft Music Player " + description);
            }
            try {
                // An atomic move replaces the target in one step; where the file system cannot do
                // that, the plain move still replaces it.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial file, and the original exception still propagates.
            Files.deleteIfExists(temporary);
        }
    }

    public static boolean readBoolean(Properties properties, String key, boolean fallback) {
        String raw = properties.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        // Case-insensitive after trimming, so " TRUE " reads as true, while "yes" or "1" gives the
        // fallback.
        if ("true".equalsIgnoreCase(raw.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(raw.trim())) {
            return false;
        }
        return fallback;
    }

    /**
     * NaN, infinite and out-of-range values yield the fallback, because the settings constructors
     * would reject them.
     */
    public static float readFloat(Properties properties, String key, float minimum, float maximum, float fallback) {
        String raw = properties.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        try {
            float parsed = Float.parseFloat(raw.trim());
            // "NaN" and "Infinity" parse without error, so isFinite is needed; for example "1.5"
            // with a maximum of 1 returns the fallback.
            return Float.isFinite(parsed) && parsed >= minimum && parsed <= maximum ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
