package com.jaldarel.musicplayermod.audio.ffmpeg;

import com.jaldarel.musicplayermod.core.exception.AudioBackendException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns one FFmpeg process and the native streams attached to it.
 *
 * <p>The session drains standard error on a virtual thread so a failed input cannot leave FFmpeg
 * blocked on a full diagnostic stream. Closing the session is idempotent and forcefully reclaims
 * the process if it does not exit promptly.
 */
public final class FfmpegDecoderSession implements AutoCloseable {
  /**
   * Upper bound on captured diagnostic text. Once it is reached, the drain keeps reading and
   * discards the bytes so FFmpeg never blocks on a full standard error pipe.
   */
  private static final int MAX_ERROR_TEXT_BYTES = 32 * 1024;
  private static final Duration PROCESS_STOP_TIMEOUT = Duration.ofSeconds(2);

  private final Process process;
  private final InputStream pcmStream;
  private final InputStream errorStream;
  private final CompletableFuture<String> errorText = new CompletableFuture<>();
  private final AtomicBoolean closed = new AtomicBoolean(false);

  FfmpegDecoderSession(Process process) {
    this.process = Objects.requireNonNull(process, "process");
    this.pcmStream = process.getInputStream();
    this.errorStream = process.getErrorStream();
    // Started in the constructor so standard error is drained for the whole life of the process,
    // even if no one ever reads the PCM stream.
    Thread.ofVirtual().name("minecraft-music-player-ffmpeg-stderr").start(this::drainErrorStream);
  }

  /** PCM stream emitted by FFmpeg on standard output. */
  public InputStream pcmStream() {
    return pcmStream;
  }

  /** Returns the underlying FFmpeg process. */
  public Process process() {
    return process;
  }

  /** Future completed with the captured FFmpeg diagnostic output. */
  public CompletableFuture<String> errorText() {
    return errorText;
  }

  /** Waits for FFmpeg and returns its process exit status. */
  public int awaitExit() throws InterruptedException {
    return process.waitFor();
  }

  /**
   * Stops the process and releases both native streams.
   *
   * <p>This operation may be called repeatedly; only the first call has an effect. It closes the
   * streams and terminates a live process.
   */
  @Override
  public void close() {
    // Only the caller that flips the flag goes on; repeated or concurrent calls return at once.
    if (!closed.compareAndSet(false, true)) {
      return;
    }

    // The streams are closed even when the process has already exited, so the native pipe handles
    // are released in every case.
    closeQuietly(pcmStream);
    closeQuietly(errorStream);
    if (!process.isAlive()) {
      return;
    }

    // A normal termination request comes first; a forced kill follows only if the process is still
    // running after two seconds.
    process.destroy();
    try {
      if (!process.waitFor(PROCESS_STOP_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
        process.destroyForcibly();
      }
    } catch (InterruptedException interrupted) {
      // An interrupted wait still forces the kill, then restores the interrupt flag for the
      // caller.
      process.destroyForcibly();
      Thread.currentThread().interrupt();
    }
  }

  private void drainErrorStream() {
    byte[] buffer = new byte[1024];
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    try (InputStream stream = errorStream) {
      int read;
      while ((read = stream.read(buffer)) != -1) {
        // Example: with 32,000 bytes captured and a 1,024-byte read, only 768 bytes are kept;
        // later reads keep nothing.
        int remaining = MAX_ERROR_TEXT_BYTES - captured.size();
        if (remaining > 0) {
          captured.write(buffer, 0, Math.min(read, remaining));
        }
      }
      errorText.complete(captured.toString(StandardCharsets.UTF_8));
    } catch (IOException failure) {
      // This also happens when close() shuts the pipe during a read; nonZeroExit then reports no
      // details.
      errorText.completeExceptionally(failure);
    }
  }

  private static void closeQuietly(InputStream stream) {
    try {
      stream.close();
    } catch (IOException ignored) {
      // Closing an FFmpeg pipe is cleanup; failures are ignored.
    }
  }

  /** Creates an {@link AudioBackendException} with FFmpeg's captured diagnostic output. */
  public AudioBackendException nonZeroExit(int exitCode) {
    // Blocks until the drain thread finishes. A failed drain yields an empty suffix instead of an
    // exception.
    String details = errorText.handle((text, failure) -> failure == null ? text : "").join();
    String suffix = (details == null || details.isBlank()) ? "" : ": " + details.strip();
    return new AudioBackendException("FFmpeg exited with code " + exitCode + suffix);
  }
}
