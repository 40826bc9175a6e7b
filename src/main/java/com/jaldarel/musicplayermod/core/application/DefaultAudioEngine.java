/*
 * Plays media through a pluggable AudioBackend by turning each public command into an operation on
 * a single queue. enqueue appends the operation to commandTail, invoke runs it on controlExecutor
 * and copies its outcome into the caller's future, and the next operation starts only after the
 * previous one's stage has finished. Each operation checks the current PlaybackSession's state and
 * calls the backend. On success it moves the session to a new state and publishes a PlaybackEvent
 * to the listeners. Backend completion and failure callbacks go through the same queue, so they
 * never interleave with a running command, and shutdown closes the queue, releases the backend and
 * then stops the executor.
 */
package com.jaldarel.musicplayermod.core.application;

import com.jaldarel.musicplayermod.core.domain.AudioCapabilities;
import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackPositionEstimator;
import com.jaldarel.musicplayermod.core.domain.PlaybackSession;
import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.core.event.PlaybackEvent;
import com.jaldarel.musicplayermod.core.event.PlaybackEventType;
import com.jaldarel.musicplayermod.core.event.PlaybackListener;
import com.jaldarel.musicplayermod.core.exception.AudioEngineClosedException;
import com.jaldarel.musicplayermod.core.exception.InvalidPlaybackStateException;
import com.jaldarel.musicplayermod.core.exception.UnsupportedAudioCapabilityException;
import com.jaldarel.musicplayermod.core.spi.AudioBackend;
import com.jaldarel.musicplayermod.core.spi.AudioBackendListener;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Thread-safe provider-neutral engine. All command execution is serialized through one control thread,
 * while asynchronous backend callbacks are translated into deterministic state transitions.
 */
public final class DefaultAudioEngine implements AudioEngine {
    /**
     * Logs listener exceptions, failures while processing backend callbacks, and uncaught errors
     * on the control thread.
     */
    private static final System.Logger LOGGER = System.getLogger(DefaultAudioEngine.class.getName());
    /**
     * Full volume is used until a setVolume call is accepted, and load sends it to the backend
     * after every track load.
     */
    private static final float DEFAULT_VOLUME = 1.0F;

    private final AudioBackend backend;
    private final ExecutorService controlExecutor;
    /**
     * Copy-on-write lets publish iterate while other threads add or remove listeners; a listener
     * added twice receives each event twice.
     */
    private final CopyOnWriteArrayList<PlaybackListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guards commandTail so that concurrent enqueue calls link their operations in one order.
     */
    private final Object commandLock = new Object();
    /**
     * Set once by shutdown; enqueue and requireOpen refuse commands from then on.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * Last stage of the command chain. Every link swallows failures, so it never completes
     * exceptionally and one failed command cannot block the commands after it.
     */
    private CompletableFuture<Void> commandTail = CompletableFuture.completedFuture(null);
    /**
     * Written only inside queued operations; volatile so that currentSession() and
     * requireCurrentSession see the latest session.
     */
    private volatile PlaybackSession currentSession;
    /**
     * Last accepted volume. While no session is ready it is stored without a backend call, and
     * load pushes it to the backend later.
     */
    private volatile float volume = DEFAULT_VOLUME;

    public DefaultAudioEngine(AudioBackend backend) {
        // The default executor has one daemon thread from AudioControlThreadFactory, which runs
        // both queued operations and their async continuations.
        this(backend, Executors.newSingleThreadExecutor(new AudioControlThreadFactory()));
    }

    /**
     * The backend listener is registered here, so backend callbacks can reach the engine as soon
     * as construction finishes.
     */
    DefaultAudioEngine(AudioBackend backend, ExecutorService controlExecutor) {
        this.backend = Objects.requireNonNull(backend, "backend");
        this.controlExecutor = Objects.requireNonNull(controlExecutor, "controlExecutor");
        this.backend.setListener(new BackendListener());
    }

    @Override
    public String backendId() {
        return backend.backendId();
    }

    @Override
    public AudioCapabilities capabilities() {
        return backend.capabilities();
    }

    @Override
    public CompletionStage<PlaybackSession> load(MediaTrack track) {
        // A null track throws at once instead of failing the returned stage.
        Objects.requireNonNull(track, "track");

        return enqueue(() -> {
            requireOpen();
            // An unsupported source fails the command before the previous session is touched.
            if (!capabilities().supports(track.source())) {
                return failed(new UnsupportedAudioCapabilityException(
                        "Backend " + backendId() + " does not support source type " + track.source().type()));
            }

            PlaybackSession previous = currentSession;
            // If stopping the previous session fails, the block below never runs, so no new
            // session is created and currentSession keeps the old one.
            CompletionStage<Void> stopPrevious = stopPreviousSession(previous);
            return stopPrevious.thenComposeAsync(ignored -> {
                PlaybackSession session = PlaybackSession.create(track);
                // The new session becomes current before the backend load starts. A failed load
                // therefore leaves a FAILED current session, which play and seek reject.
                currentSession = session;
                session.transitionTo(PlaybackState.PREPARING);
                publish(PlaybackEventType.SESSION_PREPARING, session, Optional.empty());

                // The stored volume is applied right after loading so that a value set with no
                // session takes effect. A failure in either call marks the session FAILED through
                // failSession, and the returned stage fails with the root cause.
                return backend.load(track)
                        .thenComposeAsync(unused -> backend.setVolume(volume), controlExecutor)
                        .thenApplyAsync(unused -> {
                            session.transitionTo(PlaybackState.READY);
                            publish(PlaybackEventType.SESSION_READY, session, Optional.empty());
                            return session;
                        }, controlExecutor)
                        .exceptionallyComposeAsync(failure -> failSession(session, failure), controlExecutor);
            }, controlExecutor);
        });
    }

    @Override
    public CompletionStage<Void> play() {
        return enqueue(() -> {
            requireOpen();
            PlaybackSession session = requireCurrentSession();
            PlaybackState currentState = session.snapshot().state();
            // Play is allowed from READY, PAUSED, STOPPED and COMPLETED, so a stopped or finished
            // track can be started again. The state becomes PLAYING only after backend.play
            // succeeds.
            if (currentState != PlaybackState.READY && currentState != PlaybackState.PAUSED
                    && currentState != PlaybackState.STOPPED && currentState != PlaybackState.COMPLETED) {
                return failed(new InvalidPlaybackStateException("Cannot play while state is " + currentState));
            }

            return backend.play()
                    .thenRunAsync(() -> {
                        session.transitionTo(PlaybackState.PLAYING);
                        publish(PlaybackEventType.PLAYBACK_STARTED, session, Optional.empty());
                    }, controlExecutor)
                    .exceptionallyComposeAsync(failure -> failSession(session, failure), controlExecutor);
        });
    }

    @Override
    public CompletionStage<Void> pause() {
        return enqueue(() -> {
            requireOpen();
            // ensureCapability throws inside the supplier, and invoke turns the exception into a
            // failed result.
            ensureCapability(capabilities().supportsPause(), "pause");
            PlaybackSession session = requireCurrentSession();
            if (session.snapshot().state() != PlaybackState.PLAYING) {
                return failed(new InvalidPlaybackStateException("Cannot pause while playback is not running"));
            }

            // After pausing, the backend is asked for its position so the session records where
            // playback halted. A failure in either call marks the session FAILED.
            return backend.pause()
                    .thenComposeAsync(ignored -> backend.position(), controlExecutor)
                    .thenAcceptAsync(position -> {
                        session.updatePosition(position);
                        session.transitionTo(PlaybackState.PAUSED);
                        publish(PlaybackEventType.PLAYBACK_PAUSED, session, Optional.empty());
                    }, controlExecutor)
                    .exceptionallyComposeAsync(failure -> failSession(session, failure), controlExecutor);
        });
    }

    @Override
    public CompletionStage<Void> stop() {
        return enqueue(() -> {
            requireOpen();
            PlaybackSession session = requireCurrentSession();
            PlaybackState state = session.snapshot().state();
            // Stopping an already STOPPED session succeeds without a backend call. Any other
            // state, including FAILED, still sends stop to the backend.
            if (state == PlaybackState.STOPPED) {
                return CompletableFuture.completedFuture(null);
            }

            return backend.stop()
                    .thenRunAsync(() -> {
                        session.transitionTo(PlaybackState.STOPPED);
                        session.updatePosition(Duration.ZERO);
                        publish(PlaybackEventType.PLAYBACK_STOPPED, session, Optional.empty());
                    }, controlExecutor)
                    .exceptionallyComposeAsync(failure -> failSession(session, failure), controlExecutor);
        });
    }

    @Override
    public CompletionStage<Void> seek(Duration position) {
        Objects.requireNonNull(position, "position");
        return enqueue(() -> {
            requireOpen();
            ensureCapability(capabilities().supportsSeek(), "seek");
            PlaybackSession session = requireCurrentSession();
            PlaybackState state = session.snapshot().state();
            // Seek is allowed in READY, PLAYING, PAUSED, STOPPED and COMPLETED. It updates the
            // position and publishes POSITION_UPDATED but leaves the state unchanged; for example,
            // a seek while COMPLETED stays COMPLETED.
            if (state == PlaybackState.NEW || state == PlaybackState.PREPARING || state == PlaybackState.FAILED) {
                return failed(new InvalidPlaybackStateException("Cannot seek while state is " + state));
            }

            return backend.seek(position)
                    .thenRunAsync(() -> {
                        session.updatePosition(position);
                        publish(PlaybackEventType.POSITION_UPDATED, session, Optional.empty());
                    }, controlExecutor)
                    .exceptionallyComposeAsync(failure -> failSession(session, failure), controlExecutor);
        });
    }

    @Override
    public CompletionStage<Void> setVolume(float volume) {
        // Validation runs before queueing, so a bad value fails immediately, even after shutdown.
        // NaN needs its own check because every comparison with NaN is false. For example, 1.5 is
        // rejected while 0.0 and 1.0 pass.
        if (Float.isNaN(volume) || Float.isInfinite(volume) || volume < 0.0F || volume > 1.0F) {
            return failed(new IllegalArgumentException("volume must be within [0.0, 1.0]"));
        }
        return enqueue(() -> {
            requireOpen();
            ensureCapability(capabilities().supportsVolume(), "volume control");
            PlaybackSession session = currentSession;
            // With no session, or one still NEW or PREPARING, only the field changes and no event
            // is published; load later sends the value to the backend.
            if (session == null || session.snapshot().state() == PlaybackState.PREPARING
                    || session.snapshot().state() == PlaybackState.NEW) {
                this.volume = volume;
                return CompletableFuture.completedFuture(null);
            }

            // The engine's volume changes only after the backend accepts it. A backend failure
            // here marks the current session FAILED.
            return backend.setVolume(volume)
                    .thenRunAsync(() -> {
                        this.volume = volume;
                        publish(PlaybackEventType.VOLUME_CHANGED, session, Optional.of(Float.toString(volume)));
                    }, controlExecutor)
                    .exceptionallyComposeAsync(failure -> failSession(session, failure), controlExecutor);
        });
    }

    @Override
    public CompletionStage<Void> setDspProfile(AudioDspProfile profile) {
        Objects.requireNonNull(profile, "profile");
        return enqueue(() -> {
            requireOpen();
            // No capability check is made and no session is required. The backend's stage is
            // returned as is, and session state is untouched on failure.
            return backend.setDspProfile(profile);
        });
    }

    @Override
    public Optional<PlaybackSessionSnapshot> currentSession() {
        // Returns at once without waiting for queued commands, so the snapshot reflects the last
        // completed transition.
        synchronized (commandLock) {
            return Optional.ofNullable(currentSession)
                    .map(PlaybackSession::snapshot)
                    .map(snapshot -> projectedSnapshot(snapshot, Instant.now()));
        }
    }

    private static PlaybackSessionSnapshot projectedSnapshot(PlaybackSessionSnapshot snapshot, Instant now) {
        // Copies the snapshot, replacing the stored position with PlaybackPositionEstimator's
        // estimate for the given instant; all other fields are copied unchanged.
        return new PlaybackSessionSnapshot(snapshot.sessionId(), snapshot.track(), snapshot.state(),
                PlaybackPositionEstimator.estimate(snapshot, now), snapshot.failureMessage(), snapshot.createdAt(),
                snapshot.updatedAt());
    }

    @Override
    public void addListener(PlaybackListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    @Override
    public void removeListener(PlaybackListener listener) {
        // Removes one occurrence, so a listener registered twice still receives each event once.
        listeners.remove(Objects.requireNonNull(listener, "listener"));
    }

    @Override
    public CompletionStage<Void> shutdown() {
        // Only the first call does the work. Later calls return a completed stage at once, even
        // while the first shutdown is still running.
        if (!shuttingDown.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }

        // Uses enqueueInternal because enqueue would reject now that the flag is set. Commands
        // already queued run first but fail in requireOpen.
        CompletionStage<Void> stage = enqueueInternal(() -> backend.release().thenRunAsync(() -> {
            PlaybackSession session = currentSession;
            // Sessions that are not FAILED or STOPPED, including COMPLETED ones, end as STOPPED.
            // If release fails, this step is skipped and the session keeps its state.
            if (session != null && session.snapshot().state() != PlaybackState.FAILED
                    && session.snapshot().state() != PlaybackState.STOPPED) {
                session.transitionTo(PlaybackState.STOPPED);
                session.updatePosition(Duration.ZERO);
                publish(PlaybackEventType.PLAYBACK_STOPPED, session, Optional.of("Audio engine shutdown"));
            }
        }, controlExecutor));
        // The executor is shut down whether release succeeded or failed; ExecutorService.shutdown
        // still lets tasks already submitted finish.
        stage.whenComplete((ignored, failure) -> controlExecutor.shutdown());
        return stage;
    }

    /**
     * Reads the volatile field without queueing.
     */
    public float volume() {
        return volume;
    }

    /**
     * Ignored unless the session is PLAYING. For example, if a stop was queued before the
     * completion callback, the session is already STOPPED and the completion does nothing.
     */
    private CompletionStage<Void> onBackendCompleted() {
        return enqueueInternal(() -> {
            PlaybackSession session = currentSession;
            if (session == null || session.snapshot().state() != PlaybackState.PLAYING) {
                return CompletableFuture.completedFuture(null);
            }

            return backend.position()
                    .exceptionally(ignored -> session.snapshot().position())
                    .thenAcceptAsync(position -> {
                        session.updatePosition(position);
                        session.transitionTo(PlaybackState.COMPLETED);
                        publish(PlaybackEventType.PLAYBACK_COMPLETED, session, Optional.empty());
                    }, controlExecutor);
        });
    }

    private CompletionStage<Void> onBackendFailure(Throwable failure) {
        // Runs through enqueueInternal, so it is processed even after shutdown started. A second
        // failure report for a session that is already FAILED is dropped.
        return enqueueInternal(() -> {
            PlaybackSession session = currentSession;
            if (session == null || session.snapshot().state() == PlaybackState.FAILED) {
                return CompletableFuture.completedFuture(null);
            }
            markSessionFailed(session, failure);
            return CompletableFuture.completedFuture(null);
        });
    }

    /**
     * Throws instead of returning a failed stage; it is only called inside queued suppliers, where
     * invoke converts the exception.
     */
    private PlaybackSession requireCurrentSession() {
        if (currentSession == null) {
            throw new InvalidPlaybackStateException("No media track has been loaded");
        }
        return currentSession;
    }

    /**
     * Checked again inside each operation because a command that enqueue accepted may run after
     * shutdown set the flag.
     */
    private void requireOpen() {
        if (shuttingDown.get()) {
            throw new AudioEngineClosedException();
        }
    }

    private static void ensureCapability(boolean supported, String operation) {
        if (!supported) {
            throw new UnsupportedAudioCapabilityException("The selected backend does not support " + operation);
        }
    }

    /**
     * Generic so it can end a chain of any result type. It returns the root cause so callers see
     * the backend's own exception, not a CompletionException.
     */
    private <T> CompletionStage<T> failSession(PlaybackSession session, Throwable failure) {
        Throwable root = markSessionFailed(session, failure);
        return failed(root);
    }

    private Throwable markSessionFailed(PlaybackSession session, Throwable failure) {
        Throwable root = unwrap(failure);
        String message = root.getMessage();
        // A null or blank message is replaced by generic text, which is used for both the session
        // failure and the event detail.
        String detail = message == null || message.isBlank() ? "Audio playback failed" : message;
        session.fail(detail);
        publish(PlaybackEventType.PLAYBACK_FAILED, session, Optional.of(detail));
        return root;
    }

    private CompletionStage<Void> stopPreviousSession(PlaybackSession previous) {
        if (previous == null) {
            return CompletableFuture.completedFuture(null);
        }

        PlaybackState state = previous.snapshot().state();
        // Terminal states need no backend call. Any other state is stopped and publishes
        // PLAYBACK_STOPPED with the replacement reason before the new session exists.
        if (state == PlaybackState.STOPPED || state == PlaybackState.COMPLETED || state == PlaybackState.FAILED) {
            return CompletableFuture.completedFuture(null);
        }

        return backend.stop().thenRunAsync(() -> {
            previous.transitionTo(PlaybackState.STOPPED);
            previous.updatePosition(Duration.ZERO);
            publish(PlaybackEventType.PLAYBACK_STOPPED, previous, Optional.of("Replaced by another track"));
        }, controlExecutor);
    }

    private void publish(PlaybackEventType type, PlaybackSession session, Optional<String> detail) {
        // One snapshot is shared by all listeners. Every publish call runs on controlExecutor, so
        // listeners run on the control thread and a slow listener delays queued commands.
        PlaybackEvent event = new PlaybackEvent(type, session.snapshot(), detail, Instant.now());
        for (PlaybackListener listener : listeners) {
            try {
                listener.onPlaybackEvent(event);
            } catch (RuntimeException listenerFailure) {
                LOGGER.log(System.Logger.Level.WARNING, "Playback listener failed", listenerFailure);
            }
        }
    }

    private <T> CompletionStage<T> enqueue(Supplier<? extends CompletionStage<T>> operation) {
        // Fails fast with the closed exception instead of queueing.
        if (shuttingDown.get()) {
            return failed(new AudioEngineClosedException());
        }
        return enqueueInternal(operation);
    }

    private <T> CompletionStage<T> enqueueInternal(Supplier<? extends CompletionStage<T>> operation) {
        Objects.requireNonNull(operation, "operation");
        CompletableFuture<T> result = new CompletableFuture<>();
        synchronized (commandLock) {
            // The first handleAsync discards the previous command's outcome, thenComposeAsync
            // waits for the operation's whole stage, and the last handleAsync swallows its
            // failure. For example, if a load fails, the next play still starts, but only after
            // the load's stage has finished.
            commandTail = commandTail
                    .handleAsync((ignored, previousFailure) -> null, controlExecutor)
                    .thenComposeAsync(ignored -> invoke(operation, result), controlExecutor)
                    .handleAsync((ignored, failure) -> null, controlExecutor);
        }
        // This future is completed by invoke and is separate from the tail, so callers see the
        // real outcome while the tail stays failure-free.
        return result;
    }

    private <T> CompletionStage<Void> invoke(Supplier<? extends CompletionStage<T>> operation,
                                             CompletableFuture<T> result) {
        try {
            // Completes the result with the value or the unwrapped failure. The returned stage
            // completes normally either way, which keeps the queue moving.
            return operation.get().handleAsync((value, failure) -> {
                if (failure == null) {
                    result.complete(value);
                } else {
                    result.completeExceptionally(unwrap(failure));
                }
                return null;
            }, controlExecutor);
        } catch (Throwable failure) {
            result.completeExceptionally(unwrap(failure));
            return CompletableFuture.completedFuture(null);
        }
    }

    private static Throwable unwrap(Throwable failure) {
        // Only one layer is removed. For example, a CompletionException wrapping an IOException
        // gives the IOException, and a CompletionException with no cause is returned as is.
        if (failure instanceof CompletionException completionException && completionException.getCause() != null) {
            return completionException.getCause();
        }
        return failure;
    }

    private static <T> CompletionStage<T> failed(Throwable failure) {
        return CompletableFuture.failedFuture(failure);
    }

    /**
     * Backend callbacks may arrive on backend threads. Each one only enqueues its processing and
     * returns without waiting, logging the error if that processing fails.
     */
    private final class BackendListener implements AudioBackendListener {
        @Override
        public void onPlaybackCompleted() {
            onBackendCompleted().exceptionally(failure -> {
                LOGGER.log(System.Logger.Level.ERROR, "Unable to process backend completion", unwrap(failure));
                return null;
            });
        }

        @Override
        public void onPlaybackFailure(Throwable failure) {
            onBackendFailure(failure).exceptionally(processingFailure -> {
                LOGGER.log(System.Logger.Level.ERROR, "Unable to process backend failure", unwrap(processingFailure));
                return null;
            });
        }
    }

    private static final class AudioControlThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable task) {
            // Daemon threads do not keep the JVM alive; all threads from this factory get the same
            // name.
            Thread thread = Thread.ofPlatform().name("minecraft-music-player-control").daemon(true).unstarted(task);
            thread.setUncaughtExceptionHandler((ignored, failure) -> LOGGER.log(
                    System.Logger.Level.ERROR, "Uncaught audio-control failure", failure));
            return thread;
        }
    }
}
