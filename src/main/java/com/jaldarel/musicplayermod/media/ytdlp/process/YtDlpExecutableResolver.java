/*
 * Decides which command prefix launches yt-dlp. A configured path from the system property wins
 * over the environment variable; with neither set, the bare command name is returned for the
 * operating system to look up on PATH. A configured path is made absolute, normalized and checked
 * to be a regular file, and executable unless isWindows holds, before it is used. setupGuidance
 * and hasExplicitConfiguration report on the same choice so callers can word setup errors.
 */
package com.jaldarel.musicplayermod.media.ytdlp.process;

import com.jaldarel.musicplayermod.media.ytdlp.exception.YtDlpUnavailableException;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Resolves the external extractor executable without invoking a shell.
 *
 * <p>Explicit configuration has precedence over PATH; the system property
 * has precedence over the environment variable.</p>
 */
public final class YtDlpExecutableResolver {
    public static final String SYSTEM_PROPERTY = "jaldarel.ytdlp.path";
    public static final String ENVIRONMENT_VARIABLE = "MINECRAFT_MUSIC_PLAYER_YTDLP_PATH";

    private final String systemPropertyValue;
    private final String environmentValue;
    private final String pathCommand;

    /**
     * The property and the variable are read once here, so later changes to either are not seen by
     * this instance; the PATH name gets an .exe suffix when isWindows holds.
     */
    public YtDlpExecutableResolver() {
        this(
            System.getProperty(SYSTEM_PROPERTY),
            System.getenv(ENVIRONMENT_VARIABLE),
            isWindows() ? "yt-dlp.exe" : "yt-dlp");
    }

    public YtDlpExecutableResolver(
            String systemPropertyValue,
            String environmentValue,
            String pathCommand) {
        this.systemPropertyValue = normalizedOptional(systemPropertyValue);
        this.environmentValue = normalizedOptional(environmentValue);
        this.pathCommand = requireText(pathCommand, "pathCommand");
    }

    public static YtDlpExecutableResolver systemDefault() {
        return new YtDlpExecutableResolver();
    }

    public List<String> resolveCommand() {
        // normalizedOptional turned blank values into null, so a blank property falls through to
        // the environment, e.g. property "  " and variable "/opt/yt-dlp" select /opt/yt-dlp.
        String explicit = systemPropertyValue != null ? systemPropertyValue : environmentValue;
        if (explicit == null) {
            return List.of(pathCommand);
        }

        try {
            // A relative setting resolves against the process working directory, and normalize
            // drops redundant "." and ".." segments.
            Path executable = Path.of(explicit).toAbsolutePath().normalize();
            if (!Files.isRegularFile(executable)) {
                throw new YtDlpUnavailableException(
                    "Configured yt-dlp executable does not exist: " + executable);
            }
            // The execute-permission check is skipped when isWindows holds; elsewhere a file
            // lacking that permission is rejected.
            if (!isWindows() && !Files.isExecutable(executable)) {
                throw new YtDlpUnavailableException(
                    "Configured yt-dlp executable is not executable: " + executable);
            }
            return List.of(executable.toString());
        } catch (InvalidPathException exception) {
            throw new YtDlpUnavailableException(
                "Configured yt-dlp executable path is invalid",
                exception);
        }
    }

    /**
     * Points at whichever setting resolveCommand used, in the same precedence order, or suggests
     * PATH when neither is set.
     */
    public String setupGuidance() {
        if (systemPropertyValue != null) {
            return "Check -D" + SYSTEM_PROPERTY + " and verify the yt-dlp executable path.";
        }
        if (environmentValue != null) {
            return "Check " + ENVIRONMENT_VARIABLE + " and verify the yt-dlp executable path.";
        }
        return "Install yt-dlp on PATH or set -D"
            + SYSTEM_PROPERTY
            + "=<absolute-path-to-yt-dlp>.";
    }

    public boolean hasExplicitConfiguration() {
        return systemPropertyValue != null || environmentValue != null;
    }

    /**
     * True when os.name, lower-cased with the root locale, contains "win"; a missing property
     * counts as an empty name.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT)
            .contains("win");
    }

    /**
     * Null and whitespace-only input both become null, which resolveCommand and the guidance
     * methods read as "not configured".
     */
    private static String normalizedOptional(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    private static String requireText(String value, String fieldName) {
        String normalized = Objects.requireNonNull(value, fieldName).trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
        return normalized;
    }
}
