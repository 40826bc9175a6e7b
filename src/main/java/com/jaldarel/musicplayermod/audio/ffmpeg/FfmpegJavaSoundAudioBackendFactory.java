/*
 * Creates FFmpeg-plus-Java-Sound backends, each with a new FfmpegPcmDecoder that uses the shared
 * executable resolver. Every created backend gets the same capability constant.
 */
package com.jaldarel.musicplayermod.audio.ffmpeg;

import com.jaldarel.musicplayermod.core.domain.AudioCapabilities;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.spi.AudioBackend;
import com.jaldarel.musicplayermod.core.spi.AudioBackendFactory;

import java.util.Objects;
import java.util.Set;

/** Creates backends that play FFmpeg-decoded PCM through Java Sound. */
public final class FfmpegJavaSoundAudioBackendFactory implements AudioBackendFactory {
  /** Identifier of this backend. */
  public static final String BACKEND_ID = "ffmpeg-java-sound";

  /**
   * The flags and source types below are also what each created backend checks tracks against.
   * Local files, HTTP URLs and direct streams are accepted, but the backend refuses to seek in
   * direct streams.
   */
  private static final AudioCapabilities CAPABILITIES =
      new AudioCapabilities(
          true,
          true,
          true,
          true,
          Set.of(MediaSourceType.LOCAL_FILE, MediaSourceType.HTTP_URL, MediaSourceType.DIRECT_STREAM));

  private final FfmpegExecutableResolver executableResolver;

  public FfmpegJavaSoundAudioBackendFactory(FfmpegExecutableResolver executableResolver) {
    this.executableResolver = Objects.requireNonNull(executableResolver, "executableResolver");
  }

  @Override
  public String backendId() {
    return BACKEND_ID;
  }

  @Override
  public AudioCapabilities capabilities() {
    return CAPABILITIES;
  }

  @Override
  public AudioBackend create() {
    // Each call returns an independent backend with its own worker threads, which must be released
    // separately.
    return new FfmpegJavaSoundAudioBackend(new FfmpegPcmDecoder(executableResolver), CAPABILITIES);
  }
}
