/*
 * Plays a loaded track by having FfmpegPcmDecoder start FFmpeg and writing the PCM it emits to a
 * Java Sound SourceDataLine. Every public call except setListener and setDspProfile runs as a task
 * on one control thread, and only those tasks change the loaded track, the position origin and the
 * active pipeline. Each started pipeline has its own virtual-thread pump that reads chunks,
 * applies the DSP processor and software volume, and writes them to the line. A generation counter
 * plus pipeline identity lets results from a replaced pipeline be dropped. Pump outcomes are
 * posted back to the control thread, which notifies the listener.
 */
package com.jaldarel.musicplayermod.audio.ffmpeg;

import com.jaldarel.musicplayermod.core.domain.AudioCapabilities;
import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.exception.AudioBackendException;
import com.jaldarel.musicplayermod.core.exception.UnsupportedAudioCapabilityException;
import com.jaldarel.musicplayermod.core.spi.AudioBackend;
import com.jaldarel.musicplayermod.core.spi.AudioBackendListener;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * FFmpeg-decoder and Java Sound playback backend.
 *
 * <p>The backend runs FFmpeg as a separate decoding process and plays the PCM it emits through a
 * Java Sound output line.
 *
 * <p>All public operations submit to a dedicated lifecycle control worker and never block the
 * caller. The PCM pump runs on a virtual thread. Generation checks discard callbacks from
 * superseded playback attempts.
 *
 * <p>Playback position is derived from the PCM bytes written to the Java Sound line and from the
 * start position of the current FFmpeg session.
 */
public final class FfmpegJavaSoundAudioBackend implements AudioBackend {
  private static final System.Logger LOGGER = System.getLogger(FfmpegJavaSoundAudioBackend.class.getName());

  private static final int PCM_BUFFER_MILLIS = 50;
  /** Requested output line buffer, room for ten PCM chunks. */
  private static final int LINE_BUFFER_MILLIS = PCM_BUFFER_MILLIS * 10;
  /**
   * 50 ms of PCM at 192000 bytes per second (9600 = 192000 × 0.05); this is the size of each chunk
   * the pump reads, processes and writes.
   */
  private static final int PCM_BUFFER_BYTES = 9600;
  /**
   * 500 ms of PCM, the same as ten 9600-byte chunks; passed to SourceDataLine.open as the
   * requested buffer size.
   */
  private static final int LINE_BUFFER_BYTES = 96000;
  private static final Duration ZERO = Duration.ZERO;

  private final FfmpegPcmDecoder decoder;
  private final AudioCapabilities capabilities;
  /**
   * Single-threaded, so lifecycle tasks and decoder callbacks never run concurrently.
   */
  private final ExecutorService controlExecutor;
  private final ExecutorService ioExecutor;
  /**
   * Monitor the pump waits on while paused; signalStateChange wakes it.
   */
  private final Object stateLock = new Object();
  /**
   * Serializes line start, stop, write and close with the byte counter, so a write never lands on
   * a line that is being closed or paused.
   */
  private final Object lineAccessLock = new Object();
  private final AtomicBoolean released = new AtomicBoolean(false);
  /**
   * Bumped on every start and stop, so a pipeline started earlier no longer counts as current.
   */
  private final AtomicLong generation = new AtomicLong();
  /**
   * Bytes the current line has accepted since the pipeline started or the position was last reset;
   * added to basePosition to give the position.
   */
  private final AtomicLong emittedPcmBytes = new AtomicLong();

  /**
   * Volatile because it is replaced from any thread, while its callbacks run on the control
   * worker.
   */
  private volatile AudioBackendListener listener = AudioBackendListener.NO_OP;
  /**
   * Read and written only from control-worker tasks, so it needs no volatile.
   */
  private MediaTrack loadedTrack;
  private volatile ActivePipeline activePipeline;
  /**
   * Volatile because pump threads read it outside the control worker.
   */
  private volatile boolean paused;
  /**
   * Position where the current FFmpeg session starts decoding; only control-worker tasks use it.
   */
  private Duration basePosition = ZERO;
  /**
   * Read once per chunk by the pump, so a change applies from the next chunk on.
   */
  private volatile float volume = 1.0F;
  private volatile AudioDspProfile dspProfile = AudioDspProfile.NEUTRAL;

  /** Constructs a backend with a serial lifecycle worker and virtual-thread I/O workers. */
  public FfmpegJavaSoundAudioBackend(FfmpegPcmDecoder decoder, AudioCapabilities capabilities) {
    // Control work gets its own daemon platform thread, and each pump gets a virtual thread.
    this(
        decoder,
        capabilities,
        Executors.newSingleThreadExecutor(new ControlThreadFactory()),
        Executors.newVirtualThreadPerTaskExecutor());
  }

  /**
   * Package-private so other executors can be supplied.
   */
  FfmpegJavaSoundAudioBackend(
      FfmpegPcmDecoder decoder,
      AudioCapabilities capabilities,
      ExecutorService controlExecutor,
      ExecutorService ioExecutor) {
    this.decoder = Objects.requireNonNull(decoder, "decoder");
    this.capabilities = Objects.requireNonNull(capabilities, "capabilities");
    this.controlExecutor = Objects.requireNonNull(controlExecutor, "controlExecutor");
    this.ioExecutor = Objects.requireNonNull(ioExecutor, "ioExecutor");
  }

  @Override
  public String backendId() {
    return FfmpegJavaSoundAudioBackendFactory.BACKEND_ID;
  }

  @Override
  public AudioCapabilities capabilities() {
    return capabilities;
  }

  @Override
  public void setListener(AudioBackendListener listener) {
    this.listener = Objects.requireNonNull(listener, "listener");
  }

  @Override
  public CompletionStage<Void> load(MediaTrack track) {
    Objects.requireNonNull(track, "track");
    // The support check runs before the old pipeline stops, so an unsupported track leaves current
    // playback alone; loading never starts playback.
    return submit(() -> {
      ensureActive();
      ensureSupported(track);
      stopActivePipeline(true);
      loadedTrack = track;
      basePosition = ZERO;
      emittedPcmBytes.set(0L);
      paused = false;
      return null;
    });
  }

  @Override
  public CompletionStage<Void> play() {
    return submit(() -> {
      ensureActive();
      ensureTrackLoaded();
      // With a pipeline that is already playing, play is a no-op; when paused it restarts the same
      // line instead of restarting FFmpeg.
      if (activePipeline != null) {
        if (paused) {
          synchronized (lineAccessLock) {
            if (activePipeline != null) {
              paused = false;
              activePipeline.line().start();
            }
          }
          // Wakes the pump blocked in awaitPlaybackPermission.
          signalStateChange();
        }
        return null;
      }
      paused = false;
      startPipeline();
      return null;
    });
  }

  @Override
  public CompletionStage<Void> pause() {
    return submit(() -> {
      ensureActive();
      // Fails the returned stage when nothing is playing.
      ActivePipeline pipeline = requireActivePipeline();
      synchronized (lineAccessLock) {
        // Ignores the pause when another pipeline has taken over since the lookup.
        if (activePipeline != pipeline) {
          return null;
        }
        paused = true;
        pipeline.line().stop();
      }
      signalStateChange();
      return null;
    });
  }

  @Override
  public CompletionStage<Void> stop() {
    return submit(() -> {
      ensureActive();
      // Requires a loaded track; the position goes back to zero and the track stays loaded for a
      // later play.
      ensureTrackLoaded();
      stopActivePipeline(true);
      basePosition = ZERO;
      emittedPcmBytes.set(0L);
      paused = false;
      return null;
    });
  }

  @Override
  public CompletionStage<Void> seek(Duration position) {
    Objects.requireNonNull(position, "position");
    return submit(() -> {
      ensureActive();
      ensureTrackLoaded();
      if (position.isNegative()) {
        throw new IllegalArgumentException("position must not be negative");
      }
      if (loadedTrack.source().type() == MediaSourceType.DIRECT_STREAM) {
        throw new UnsupportedAudioCapabilityException("Direct streams cannot be seeked");
      }

      // Both flags are read before stopActivePipeline clears the pipeline and the paused state.
      boolean resumeAfterSeek = activePipeline != null && !paused;
      boolean stayPaused = activePipeline != null && paused;
      // Passing false keeps the counter for now, but it is reset two lines below anyway.
      stopActivePipeline(false);
      basePosition = position;
      emittedPcmBytes.set(0L);
      // A seek while paused only records the position; activePipeline is now null, so the next
      // play starts a new FFmpeg session from it.
      paused = stayPaused;
      if (resumeAfterSeek) {
        paused = false;
        startPipeline();
      }
      return null;
    });
  }

  @Override
  public CompletionStage<Void> setVolume(float volume) {
    return submit(() -> {
      ensureActive();
      // Validation runs on the worker, so a value outside [0.0, 1.0] fails the returned stage
      // rather than throwing to the caller.
      validateVolume(volume);
      this.volume = volume;
      return null;
    });
  }

  @Override
  public CompletionStage<Void> setDspProfile(AudioDspProfile profile) {
    // Applied immediately without the control worker; the pump reads it for each chunk.
    dspProfile = Objects.requireNonNull(profile, "profile");
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletionStage<Duration> position() {
    // Example: basePosition 10 s and 288000 emitted bytes give 11.5 s.
    return submit(() -> positionFromPcm(basePosition, emittedPcmBytes.get()));
  }

  @Override
  public CompletionStage<Void> release() {
    // Only the first call does work; later calls get an already completed stage.
    if (!released.compareAndSet(false, true)) {
      return CompletableFuture.completedFuture(null);
    }
    // released is already true, so operations still queued behind this one fail ensureActive.
    CompletionStage<Void> completion = submit(() -> {
      stopActivePipeline(true);
      loadedTrack = null;
      return null;
    });
    completion.whenComplete((ignored, failure) -> {
      controlExecutor.shutdown();
      // shutdownNow interrupts pump threads, including one waiting for playback permission.
      ioExecutor.shutdownNow();
    });
    return completion;
  }

  private void startPipeline() {
    MediaTrack track = requireLoadedTrack();
    // Incremented before FFmpeg starts, so any older pump is already superseded.
    long pipelineGeneration = generation.incrementAndGet();
    // Starts FFmpeg decoding at basePosition; if this throws, nothing needs cleaning up yet.
    FfmpegDecoderSession session = decoder.open(track.source(), basePosition);
    SourceDataLine line = null;
    try {
      line = openLine();
      ActivePipeline pipeline =
          new ActivePipeline(pipelineGeneration, session, line, new EnvironmentalPcmProcessor());
      // Assigned before the pump starts so that isCurrentPipeline is true for the pump's first
      // write.
      activePipeline = pipeline;
      emittedPcmBytes.set(0L);
      synchronized (lineAccessLock) {
        line.start();
      }
      ioExecutor.execute(() -> consumePcm(pipeline));
    } catch (RuntimeException failure) {
      // On failure the line and the already running FFmpeg process are released before the
      // exception fails the caller's stage.
      if (line != null) {
        line.close();
      }
      session.close();
      throw failure;
    }
  }

  private void consumePcm(ActivePipeline pipeline) {
    byte[] buffer = new byte[PCM_BUFFER_BYTES];
    try (InputStream stream = pipeline.session().pcmStream()) {
      int read;
      while ((read = stream.read(buffer)) != -1) {
        // Processing happens in place; volume is applied after the DSP profile.
        pipeline.processor().process(buffer, read, dspProfile);
        applySoftwareVolume(buffer, read, volume);
        // False means the pipeline was superseded or released; the stream is closed and nothing is
        // reported.
        if (!writeFully(pipeline, buffer, read)) {
          return;
        }
      }
      // The exit status is taken only after stdout ends, so a failed decode with no output is
      // still reported.
      int exitCode = pipeline.session().awaitExit();
      onDecoderFinished(pipeline, exitCode);
    } catch (IOException failure) {
      // This includes read failures caused by closePipeline closing the stream; those are dropped
      // later because the pipeline is no longer current.
      onDecoderFailure(pipeline, failure);
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      onDecoderFailure(pipeline, interrupted);
    } catch (RuntimeException failure) {
      onDecoderFailure(pipeline, failure);
    }
  }

  private boolean awaitPlaybackPermission(ActivePipeline pipeline) throws InterruptedException {
    synchronized (stateLock) {
      // The loop re-checks after each wake-up: play, pause and stopActivePipeline all call
      // notifyAll.
      while (isCurrentPipeline(pipeline) && paused && !released.get()) {
        stateLock.wait();
      }
      return isCurrentPipeline(pipeline) && !released.get();
    }
  }

  private boolean writeFully(ActivePipeline pipeline, byte[] bytes, int length)
      throws InterruptedException {
    int offset = 0;
    // A zero return means a pause or takeover came between the check and the write, so the loop
    // waits for permission again.
    while (offset < length) {
      if (!awaitPlaybackPermission(pipeline)) {
        return false;
      }
      int written = writeWhileCurrentAndPlaying(pipeline, bytes, offset, length - offset);
      if (written == 0) {
        continue;
      }
      offset += written;
    }
    return true;
  }

  /**
   * Returns the bytes the line accepted, or 0 when the pipeline may not write now.
   */
  private int writeWhileCurrentAndPlaying(ActivePipeline pipeline, byte[] bytes, int offset, int length) {
    synchronized (lineAccessLock) {
      if (!isCurrentPipeline(pipeline) || released.get() || paused) {
        return 0;
      }
      // The currency check, the write and the count happen under one lock, so pause, close and
      // the counter reset of a seek or stop cannot interleave with them.
      int written = pipeline.line().write(bytes, offset, length);
      if (written > 0) {
        emittedPcmBytes.addAndGet(written);
        return written;
      }
      // A zero-byte write is tolerated only if the pipeline was superseded, released or paused.
      if (isCurrentPipeline(pipeline) && !released.get() && !paused) {
        throw new AudioBackendException("Java Sound output line did not accept decoded PCM data");
      }
      return 0;
    }
  }

  private void onDecoderFinished(ActivePipeline pipeline, int exitCode) {
    // Moved to the control worker so the outcome is handled in order with user operations.
    executeControl(() -> handleDecoderFinished(pipeline, exitCode));
  }

  private void handleDecoderFinished(ActivePipeline pipeline, int exitCode) {
    if (!isCurrentPipeline(pipeline) || released.get()) {
      return;
    }
    if (exitCode != 0) {
      // The exception carries FFmpeg's captured stderr text.
      handleDecoderFailure(pipeline, pipeline.session().nonZeroExit(exitCode));
      return;
    }
    // Draining a paused, stopped line would block this worker until play() restarts it, and
    // play() runs on this worker; the finish waits off the worker for the resume instead.
    if (paused) {
      ioExecutor.execute(() -> {
        try {
          if (awaitPlaybackPermission(pipeline)) {
            onDecoderFinished(pipeline, exitCode);
          }
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
        }
      });
      return;
    }
    try {
      // Blocks the control worker until the queued PCM has played out.
      pipeline.line().drain();
    } catch (RuntimeException failure) {
      handleDecoderFailure(pipeline, failure);
      return;
    }
    completeNaturally(pipeline);
  }

  private void completeNaturally(ActivePipeline pipeline) {
    // The check is repeated here because drain may have taken time.
    if (!isCurrentPipeline(pipeline) || released.get()) {
      return;
    }
    // Folds the played bytes into basePosition so position() keeps reporting the end point; the
    // next play restarts FFmpeg from it. Example: base 10 s and 576000 bytes give 13 s.
    Duration completedPosition = positionFromPcm(basePosition, emittedPcmBytes.get());
    activePipeline = null;
    paused = false;
    basePosition = completedPosition;
    emittedPcmBytes.set(0L);
    closePipeline(pipeline);
    listener.onPlaybackCompleted();
  }

  private void onDecoderFailure(ActivePipeline pipeline, Throwable failure) {
    executeControl(() -> handleDecoderFailure(pipeline, failure));
  }

  private void handleDecoderFailure(ActivePipeline pipeline, Throwable failure) {
    if (!isCurrentPipeline(pipeline) || released.get()) {
      return;
    }
    // Unlike natural completion, basePosition and the byte count are left as they were.
    activePipeline = null;
    paused = false;
    closePipeline(pipeline);
    listener.onPlaybackFailure(failure);
  }

  private void stopActivePipeline(boolean resetPosition) {
    ActivePipeline pipeline = activePipeline;
    activePipeline = null;
    // Bumped even when no pipeline is active, so a pump that is still finishing sees itself as
    // stale.
    generation.incrementAndGet();
    paused = false;
    // Releases a pump paused in awaitPlaybackPermission so it can see it has been replaced and
    // exit.
    signalStateChange();
    if (pipeline != null) {
      closePipeline(pipeline);
    }
    if (resetPosition) {
      emittedPcmBytes.set(0L);
    }
  }

  private void closePipeline(ActivePipeline pipeline) {
    synchronized (lineAccessLock) {
      try {
        // stop and flush discard audio still buffered; finally closes the line and FFmpeg even if
        // either call throws.
        pipeline.line().stop();
        pipeline.line().flush();
      } finally {
        pipeline.line().close();
        // Ends the FFmpeg process; its pump then ends its read or fails it, and the result is
        // ignored.
        pipeline.session().close();
      }
    }
  }

  private SourceDataLine openLine() {
    try {
      SourceDataLine line = AudioSystem.getSourceDataLine(FfmpegPcmFormat.audioFormat());
      line.open(FfmpegPcmFormat.audioFormat(), LINE_BUFFER_BYTES);
      return line;
    } catch (LineUnavailableException failure) {
      throw new AudioBackendException("No Java Sound output line is available for FFmpeg PCM playback", failure);
    }
  }

  /**
   * Identity and generation must both match; clearing activePipeline or bumping the counter makes
   * the pipeline stale.
   */
  private boolean isCurrentPipeline(ActivePipeline pipeline) {
    return activePipeline == pipeline && generation.get() == pipeline.generation();
  }

  private void signalStateChange() {
    synchronized (stateLock) {
      stateLock.notifyAll();
    }
  }

  /** Converts emitted PCM bytes (192000 bytes per second of audio) to a position after origin. */
  private static Duration positionFromPcm(Duration origin, long bytes) {
    long wholeSeconds = bytes / FfmpegPcmFormat.BYTES_PER_SECOND;
    long remainingBytes = bytes % FfmpegPcmFormat.BYTES_PER_SECOND;
    // Only the remainder below one second is multiplied, which keeps the product small. Example:
    // 288000 bytes give 1 s plus 96000 × 10^9 / 192000 = 500,000,000 ns.
    long nanos = Math.multiplyExact(remainingBytes, 1_000_000_000L) / FfmpegPcmFormat.BYTES_PER_SECOND;
    try {
      return origin.plusSeconds(wholeSeconds).plusNanos(nanos);
    } catch (ArithmeticException failure) {
      throw new AudioBackendException("Audio position exceeds supported duration range", failure);
    }
  }

  private static void applySoftwareVolume(byte[] pcm, int length, float volume) {
    // The exact value 1.0 leaves the chunk untouched.
    if (volume == 1.0F) {
      return;
    }
    // A trailing partial sample is left unscaled.
    int alignedLength = length - (length % FfmpegPcmFormat.BYTES_PER_SAMPLE);
    for (int index = 0; index < alignedLength; index += FfmpegPcmFormat.BYTES_PER_SAMPLE) {
      // Little-endian signed 16-bit: the low byte is masked, the high byte keeps its sign.
      // Example: 0x10, 0xFF give -240; at volume 0.5 that becomes -120, written back as 0x88,
      // 0xFF.
      int sample = (pcm[index] & 0xff) | (pcm[index + 1] << 8);
      int scaled = Math.round(sample * volume);
      // Clamps to the 16-bit range before the value is split back into two bytes.
      if (scaled > Short.MAX_VALUE) {
        scaled = Short.MAX_VALUE;
      } else if (scaled < Short.MIN_VALUE) {
        scaled = Short.MIN_VALUE;
      }
      pcm[index] = (byte) scaled;
      pcm[index + 1] = (byte) (scaled >>> 8);
    }
  }

  private static void validateVolume(float volume) {
    if (Float.isNaN(volume) || Float.isInfinite(volume) || volume < 0.0F || volume > 1.0F) {
      throw new IllegalArgumentException("volume must be within [0.0, 1.0]");
    }
  }

  private void ensureSupported(MediaTrack track) {
    if (!capabilities.supports(track.source())) {
      throw new UnsupportedAudioCapabilityException(
          "FFmpeg backend does not support " + track.source().type());
    }
  }

  private void ensureTrackLoaded() {
    if (loadedTrack == null) {
      throw new AudioBackendException("No audio track is loaded");
    }
  }

  private MediaTrack requireLoadedTrack() {
    ensureTrackLoaded();
    return loadedTrack;
  }

  private ActivePipeline requireActivePipeline() {
    if (activePipeline == null) {
      throw new AudioBackendException("No FFmpeg playback pipeline is active");
    }
    return activePipeline;
  }

  private void ensureActive() {
    if (released.get()) {
      throw new AudioBackendException("FFmpeg backend has been released");
    }
  }

  private void executeControl(Runnable action) {
    try {
      // Pump outcomes go through here; nobody awaits them, so runtime failures are logged instead
      // of propagated.
      controlExecutor.execute(
          () -> {
            try {
              action.run();
            } catch (RuntimeException failure) {
              LOGGER.log(System.Logger.Level.ERROR,
                  "Unable to process FFmpeg backend callback", failure);
            }
          });
    } catch (RuntimeException ignored) {
      // Callbacks rejected by a shut-down control worker are dropped.
    }
  }

  private <T> CompletionStage<T> submit(Supplier<T> operation) {
    Objects.requireNonNull(operation, "operation");
    // Fails fast after release has shut the worker down.
    if (controlExecutor.isShutdown()) {
      return CompletableFuture.failedFuture(
          new AudioBackendException("FFmpeg control worker is shut down"));
    }
    CompletableFuture<T> future = new CompletableFuture<>();
    try {
      controlExecutor.execute(
          () -> {
            try {
              future.complete(operation.get());
            } catch (Throwable failure) {
              future.completeExceptionally(failure);
            }
          });
    } catch (RuntimeException rejected) {
      // Covers a shutdown that happens between the check above and execute.
      future.completeExceptionally(rejected);
    }
    return future;
  }

  /**
   * Groups what one playback attempt owns; its generation is the counter value when it started.
   */
  private record ActivePipeline(
      long generation, FfmpegDecoderSession session, SourceDataLine line, EnvironmentalPcmProcessor processor) {}

  private static final class ControlThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable task) {
      // Daemon, so an unreleased backend does not keep the JVM running.
      Thread thread =
          Thread.ofPlatform()
              .name("minecraft-music-player-ffmpeg-control")
              .daemon(true)
              .unstarted(task);
      thread.setUncaughtExceptionHandler(
          (ignored, failure) -> LOGGER.log(System.Logger.Level.ERROR,
              "Uncaught FFmpeg backend control failure", failure));
      return thread;
    }
  }
}
