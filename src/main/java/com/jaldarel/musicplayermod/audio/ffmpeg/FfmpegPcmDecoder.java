/*
 * Starts an external FFmpeg process for a media source at a given start position and wraps the
 * running process in a new decoder session. The resolver supplies the executable and the command
 * factory builds the argument list from it. Any IOException from starting the process becomes an
 * AudioBackendException whose message names only the executable.
 */
package com.jaldarel.musicplayermod.audio.ffmpeg;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.exception.AudioBackendException;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

public final class FfmpegPcmDecoder {

  private final FfmpegExecutableResolver executableResolver;
  private final FfmpegCommandFactory commandFactory;

  public FfmpegPcmDecoder(FfmpegExecutableResolver executableResolver) {
    this(executableResolver, new FfmpegCommandFactory());
  }

  /**
   * This package-private constructor lets a different command factory be supplied. The public
   * constructor uses a default one.
   */
  FfmpegPcmDecoder(
      FfmpegExecutableResolver executableResolver, FfmpegCommandFactory commandFactory) {
    this.executableResolver =
        Objects.requireNonNull(executableResolver, "executableResolver");
    this.commandFactory = Objects.requireNonNull(commandFactory, "commandFactory");
  }

  public FfmpegDecoderSession open(MediaSource source, Duration position) {
    Objects.requireNonNull(source, "source");
    Objects.requireNonNull(position, "position");
    // The executable is resolved again on every open call, not once at construction.
    List<String> command =
        commandFactory.decodeToPcm(executableResolver.resolveCommand(), source, position);
    try {
      Process process = new ProcessBuilder(command).start();
      return new FfmpegDecoderSession(process);
    } catch (IOException failure) {
      throw new AudioBackendException(
          "Unable to start FFmpeg. Install FFmpeg or set "
              + "-Djaldarel.ffmpeg.path=<path-to-ffmpeg>. Command: "
              + command.getFirst(),
          failure);
    }
  }
}
