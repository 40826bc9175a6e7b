/*
 * Plays one track at a time through a Java Sound Clip, running every playback command as a task on
 * one worker thread so the clip and stream fields are written only there. Each command goes
 * through submit, which returns a future and reports any thrown failure both to the listener and
 * to that future. load resolves and decodes the source and opens a fresh clip after closing the
 * previous one. A STOP line event that reaches the end of the clip queues a completion task, which
 * notifies the listener unless a pause, stop, reload or release has set the suppression flag.
 * release closes the clip once and shuts the worker down.
 */
package com.jaldarel.musicplayermod.client.audio;

import com.jaldarel.musicplayermod.core.domain.AudioCapabilities;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.exception.AudioBackendException;
import com.jaldarel.musicplayermod.core.exception.UnsupportedAudioCapabilityException;
import com.jaldarel.musicplayermod.core.spi.AudioBackend;
import com.jaldarel.musicplayermod.core.spi.AudioBackendListener;

import java.io.Closeable;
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
import java.util.function.Supplier;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Single-worker Java Sound backend. All {@link Clip} operations run on this worker;
 * {@link Clip} listeners enqueue completion work instead of performing playback mutations.
 */
public final class JavaSoundAudioBackend implements AudioBackend {
    private static final System.Logger LOGGER = System.getLogger(JavaSoundAudioBackend.class.getName());
    private static final long MICROSECONDS_PER_MILLISECOND = 1_000L;

    private final AudioInputResolver inputResolver;
    private final AudioCapabilities capabilities;
    private final ExecutorService worker;
    /**
     * Set once by release, before its task is queued. load and the completion path check it, so no
     * clip is opened and no completion is reported afterwards.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    /**
     * Volatile because setListener can run on any thread while worker tasks read the listener.
     */
    private volatile AudioBackendListener listener = AudioBackendListener.NO_OP;
    /**
     * The clip and both streams are written only inside worker tasks, and closeCurrentClip resets
     * all three to null together.
     */
    private Clip clip;
    private InputStream rawInput;
    private AudioInputStream decodedInput;
    /**
     * Set by pause, stop, reload and release so the STOP event they cause is not taken for the end
     * of the track. Only play clears it.
     */
    private boolean suppressCompletionSignal;

    public JavaSoundAudioBackend(AudioInputResolver inputResolver, AudioCapabilities capabilities) {
        // The default worker is one daemon thread, so commands run strictly in the order they were
        // submitted.
        this(inputResolver, capabilities, Executors.newSingleThreadExecutor(new JavaSoundThreadFactory()));
    }

    /**
     * The backend relies on the executor running tasks one at a time in submission order, as the
     * default single-thread executor does.
     */
    JavaSoundAudioBackend(
            AudioInputResolver inputResolver,
            AudioCapabilities capabilities,
            ExecutorService worker) {
        this.inputResolver = Objects.requireNonNull(inputResolver, "inputResolver");
        this.capabilities = Objects.requireNonNull(capabilities, "capabilities");
        this.worker = Objects.requireNonNull(worker, "worker");
    }

    @Override
    public String backendId() {
        return JavaSoundAudioBackendFactory.BACKEND_ID;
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
        return submit(() -> {
            // Checked inside the task, so a load submitted just before release still fails once
            // release has set the flag.
            ensureActive();
            if (!capabilities.supports(track.source())) {
                throw new UnsupportedAudioCapabilityException(
                        "Java Sound does not support " + track.source().type());
            }
            // Closing first means at most one clip and its streams are held at a time; this also
            // sets the suppression flag, which a later play clears.
            closeCurrentClip();
            try {
                rawInput = inputResolver.open(track.source());
                // Both the raw and the decoded stream are kept so closeCurrentClip can close each
                // of them.
                decodedInput = AudioSystem.getAudioInputStream(rawInput);
                clip = AudioSystem.getClip();
                clip.open(decodedInput);
                installCompletionListener(clip);
                return null;
            } catch (IOException | UnsupportedAudioFileException | LineUnavailableException
                    | IllegalArgumentException failure) {
                // Closes whatever was partly opened, so a failed load leaves no track loaded and
                // later commands fail in requireClip.
                closeCurrentClip();
                throw new AudioBackendException("Unable to load audio track: " + track.title(), failure);
            }
        });
    }

    @Override
    public CompletionStage<Void> play() {
        return submit(() -> {
            Clip activeClip = requireClip();
            suppressCompletionSignal = false;
            // A clip left at its end, for example after it finished, is rewound so play starts
            // over. A frame length of 0 or AudioSystem.NOT_SPECIFIED (-1) skips this.
            if (activeClip.getFrameLength() > 0 && activeClip.getFramePosition() >= activeClip.getFrameLength()) {
                activeClip.setFramePosition(0);
            }
            activeClip.start();
            return null;
        });
    }

    @Override
    public CompletionStage<Void> pause() {
        return submit(() -> {
            // Set before stopping so the resulting STOP event is not reported as a completion.
            suppressCompletionSignal = true;
            requireClip().stop();
            return null;
        });
    }

    @Override
    public CompletionStage<Void> stop() {
        return submit(() -> {
            suppressCompletionSignal = true;
            Clip activeClip = requireClip();
            activeClip.stop();
            // Rewinds to frame 0, unlike pause, which keeps the position.
            activeClip.setFramePosition(0);
            return null;
        });
    }

    @Override
    public CompletionStage<Void> seek(Duration position) {
        Objects.requireNonNull(position, "position");
        return submit(() -> {
            if (position.isNegative()) {
                throw new IllegalArgumentException("position must not be negative");
            }
            Clip activeClip = requireClip();
            // The conversion goes through whole milliseconds, so 1.5009 s becomes 1,500,000 µs.
            // Seeking exactly to the clip length is allowed.
            long targetMicros = durationToMicros(position);
            if (targetMicros > activeClip.getMicrosecondLength()) {
                throw new IllegalArgumentException("position exceeds track duration");
            }
            activeClip.setMicrosecondPosition(targetMicros);
            return null;
        });
    }

    @Override
    public CompletionStage<Void> setVolume(float volume) {
        return submit(() -> {
            if (Float.isNaN(volume) || Float.isInfinite(volume) || volume < 0.0F || volume > 1.0F) {
                throw new IllegalArgumentException("volume must be within [0.0, 1.0]");
            }
            Clip activeClip = requireClip();
            if (activeClip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) activeClip.getControl(FloatControl.Type.MASTER_GAIN);
                // Decibels of the linear volume, kept within the control's range: 1.0 is unity
                // gain (0 dB), 0.5 gives about -6 dB and 0 gives the minimum.
                float decibels = volume > 0.0F ? (float) (20.0 * Math.log10(volume)) : gain.getMinimum();
                // The clamp matters because small volumes can fall below the control's range; for
                // example 0.0001 gives -80 dB, which becomes the control minimum if that is
                // higher.
                gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), decibels)));
            } else if (activeClip.isControlSupported(BooleanControl.Type.MUTE)) {
                BooleanControl mute = (BooleanControl) activeClip.getControl(BooleanControl.Type.MUTE);
                mute.setValue(volume <= 0.0F);
            }
            return null;
        });
    }

    @Override
    public CompletionStage<Duration> position() {
        // Integer division truncates, so 1,999,999 µs is reported as 1,999 ms.
        return submit(() -> Duration.ofMillis(requireClip().getMicrosecondPosition() / MICROSECONDS_PER_MILLISECOND));
    }

    @Override
    public CompletionStage<Void> release() {
        // compareAndSet makes release idempotent: later calls get an already completed future and
        // queue nothing.
        if (!released.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        // This task is queued behind any pending commands, so they run before the clip closes.
        // Queued loads fail ensureActive because the flag is already set.
        CompletionStage<Void> result = submit(() -> {
            suppressCompletionSignal = true;
            closeCurrentClip();
            return null;
        });
        // The shutdown waits for the release task to succeed or fail, and submit then fails fast
        // for every later command.
        result.whenComplete((ignored, failure) -> worker.shutdown());
        return result;
    }

    private void installCompletionListener(Clip observedClip) {
        // Runs on Java Sound's event thread rather than the worker, so it only decides and queues;
        // the listener is called from a worker task.
        observedClip.addLineListener(event -> {
            if (event.getType() != LineEvent.Type.STOP) {
                return;
            }
            // Completion requires a STOP from the current clip at its last frame with no
            // suppression set. A pause mid-track fails both the suppression test and the position
            // test.
            boolean completed = !suppressCompletionSignal
                    && observedClip == clip
                    && observedClip.getFrameLength() > 0
                    && observedClip.getFramePosition() >= observedClip.getFrameLength();
            if (completed && !released.get()) {
                worker.execute(() -> {
                    // Checked again on the worker because a pause, stop, load or release queued
                    // earlier may have run between the event and this task.
                    if (!released.get() && observedClip == clip && !suppressCompletionSignal) {
                        listener.onPlaybackCompleted();
                    }
                });
            }
        });
    }

    private Clip requireClip() {
        // Also fails after release or a failed load, because closeCurrentClip sets the field to
        // null.
        if (clip == null || !clip.isOpen()) {
            throw new AudioBackendException("No audio track is loaded");
        }
        return clip;
    }

    private void ensureActive() {
        if (released.get()) {
            throw new AudioBackendException("Java Sound backend has been released");
        }
    }

    private void closeCurrentClip() {
        // Set before stopping so the STOP from the clip being closed is ignored.
        suppressCompletionSignal = true;
        if (clip != null) {
            try {
                // The finally block closes the clip and clears the field even if stop throws.
                clip.stop();
            } finally {
                clip.close();
                clip = null;
            }
        }
        // The decoded stream is closed before the raw stream it wraps.
        closeQuietly(decodedInput);
        decodedInput = null;
        closeQuietly(rawInput);
        rawInput = null;
    }

    private static long durationToMicros(Duration duration) {
        try {
            // toMillis and multiplyExact both throw ArithmeticException on overflow, and both
            // cases become the same argument error.
            return Math.multiplyExact(duration.toMillis(), MICROSECONDS_PER_MILLISECOND);
        } catch (ArithmeticException failure) {
            throw new IllegalArgumentException("position is too large", failure);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException failure) {
            // The failure is logged rather than rethrown so cleanup of the remaining stream still
            // runs.
            LOGGER.log(System.Logger.Level.WARNING, "Unable to close Java Sound input", failure);
        }
    }

    private <T> CompletionStage<T> submit(Supplier<T> operation) {
        Objects.requireNonNull(operation, "operation");
        // Fails fast after release; if shutdown happens between this check and execute, the
        // rejection is caught below.
        if (worker.isShutdown()) {
            return CompletableFuture.failedFuture(new AudioBackendException("Java Sound worker is shut down"));
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            worker.execute(() -> {
                try {
                    future.complete(operation.get());
                } catch (Throwable failure) {
                    // Every failure, including argument checks, goes to the listener before it
                    // completes the future exceptionally.
                    listener.onPlaybackFailure(failure);
                    future.completeExceptionally(failure);
                }
            });
        } catch (RuntimeException rejected) {
            future.completeExceptionally(rejected);
        }
        return future;
    }

    private static final class JavaSoundThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable task) {
            // Daemon so this thread does not keep the JVM alive when release is never called.
            Thread thread = Thread.ofPlatform()
                    .name("minecraft-music-player-java-sound")
                    .daemon(true)
                    .unstarted(task);
            thread.setUncaughtExceptionHandler((ignored, failure) ->
                    LOGGER.log(System.Logger.Level.ERROR, "Uncaught Java Sound backend failure", failure));
            return thread;
        }
    }
}
