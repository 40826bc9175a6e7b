package com.jaldarel.musicplayermod.audio.ffmpeg;

import java.util.List;
import java.util.Objects;

/** Resolves the FFmpeg command used to launch the decoding process. */
@FunctionalInterface
public interface FfmpegExecutableResolver {
  /** System property containing an operator-provided FFmpeg executable path. */
  String SYSTEM_PROPERTY = "jaldarel.ffmpeg.path";

  /** Environment variable containing an operator-provided FFmpeg executable path. */
  String ENVIRONMENT_VARIABLE = "MINECRAFT_MUSIC_PLAYER_FFMPEG_PATH";

  /**
   * Returns the command prefix used to launch FFmpeg.
   *
   * @return the FFmpeg program token followed by any fixed startup arguments
   */
  List<String> resolveCommand();

  /**
   * Resolves the executable token each time a command is requested.
   *
   * <p>The {@value #SYSTEM_PROPERTY} system property is authoritative when it contains a non-blank
   * token. Otherwise the {@value #ENVIRONMENT_VARIABLE} environment variable is consulted. If
   * neither is configured, the resolver falls back to {@code ffmpeg}.
   *
   * @return an immutable single-element command containing the configured or default executable
   */
  static FfmpegExecutableResolver systemDefault() {
    // The property and the variable are read on every call, so a change takes effect on the next
    // launch, not only at creation.
    return () -> {
      String configured = trimToNull(System.getProperty(SYSTEM_PROPERTY));
      if (configured == null) {
        // A blank or whitespace-only property counts as unset and falls through to the environment
        // variable.
        configured = trimToNull(System.getenv(ENVIRONMENT_VARIABLE));
      }
      return List.of(configured == null ? "ffmpeg" : configured);
    };
  }

  /**
   * Creates a resolver that always launches the supplied executable token.
   *
   * @param executable a non-blank executable name or absolute path
   * @return an immutable single-element-command resolver
   * @throws IllegalArgumentException if {@code executable} is null or blank
   */
  static FfmpegExecutableResolver fixed(String executable) {
    // Trimmed once here, so " /opt/ffmpeg " launches "/opt/ffmpeg" on every call.
    String normalized = trimToNull(executable);
    if (normalized == null) {
      throw new IllegalArgumentException("executable must not be blank");
    }
    return () -> List.of(normalized);
  }

  /**
   * Validates a resolver-provided command and returns its defensive snapshot.
   *
   * @throws NullPointerException if {@code command} is null
   * @throws IllegalArgumentException if {@code command} is empty or contains a null or blank token
   */
  static List<String> validateCommand(List<String> command) {
    Objects.requireNonNull(command, "command");
    if (command.isEmpty()) {
      throw new IllegalArgumentException("FFmpeg command must contain an executable token");
    }
    // Every token is trimmed, so ["ffmpeg", " -nostdin "] becomes ["ffmpeg", "-nostdin"]. A null
    // or blank token rejects the whole command.
    return List.copyOf(command.stream()
        .map(
            value -> {
              String normalized = trimToNull(value);
              if (normalized == null) {
                throw new IllegalArgumentException("FFmpeg command tokens must not be blank");
              }
              return normalized;
            })
        .toList());
  }

  /**
   * Null, empty and whitespace-only input all map to null, which callers treat as not configured.
   */
  private static String trimToNull(String value) {
    if (value == null) {
      return null;
    }
    String normalized = value.trim();
    return normalized.isEmpty() ? null : normalized;
  }
}
