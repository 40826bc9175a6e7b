/*
 * Holds the current audio settings, applies them, and persists them. Each setter builds a new
 * immutable settings value and, if it differs, pushes the resulting volume to the player service,
 * notifies listeners and schedules a debounced save on a single background thread. Volume pushes
 * are coalesced: at most one setVolume call is outstanding, and when it completes the newest
 * requested value is sent if it differs by at least the epsilon. shutdown marks the service
 * closed, cancels any pending save, performs one final save and then stops the executor.
 */
package com.jaldarel.musicplayermod.client.audio;

import com.jaldarel.musicplayermod.core.application.PlayerService;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

public final class AudioSettingsService implements AutoCloseable {
    private static final System.Logger LOGGER = System.getLogger(AudioSettingsService.class.getName());
    /**
     * Each settings change restarts this delay, so bursts of changes produce one save.
     */
    private static final long SAVE_DEBOUNCE_MILLIS = 250L;
    /**
     * Volumes closer than this to the last submitted value are not resent to the player service.
     */
    private static final float VOLUME_EPSILON = 0.0005F;

    private final PlayerService playerService;
    private final AudioSettingsStore store;
    private final ScheduledExecutorService persistenceExecutor;
    /**
     * Scales the effective volume after the Minecraft music factor; its result is clamped to [0,
     * 1], and null, non-finite values or exceptions fall back to 1.0.
     */
    private final Supplier<Float> outputVolumeMultiplierSupplier;
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final Object persistenceLock = new Object();

    private volatile AudioSettings settings;
    /**
     * NaN means nothing has been submitted yet, or the last submission failed, so the next finite
     * request is always sent.
     */
    private volatile float lastSubmittedVolume = Float.NaN;
    private final Object volumeDispatchLock = new Object();
    private volatile float requestedVolume = Float.NaN;
    /**
     * Guarded by volumeDispatchLock; true while a setVolume call has not yet completed.
     */
    private boolean volumeDispatchInFlight;
    /**
     * Guarded by persistenceLock; the pending debounced save, if any.
     */
    private ScheduledFuture<?> delayedSave;

    public AudioSettingsService(PlayerService playerService, AudioSettingsStore store) {
        // A daemon thread is used so a pending save cannot keep the JVM alive; the multiplier
        // defaults to a constant 1.0.
        this(playerService, store, Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().name("minecraft-music-player-settings-").daemon(true).factory()), () -> 1.0F);
    }

    public AudioSettingsService(
            PlayerService playerService,
            AudioSettingsStore store,
            Supplier<Float> outputVolumeMultiplierSupplier
    ) {
        this(playerService, store, Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().name("minecraft-music-player-settings-").daemon(true).factory()),
                outputVolumeMultiplierSupplier);
    }

    AudioSettingsService(PlayerService playerService, AudioSettingsStore store,
                         ScheduledExecutorService persistenceExecutor) {
        this(playerService, store, persistenceExecutor, () -> 1.0F);
    }

    AudioSettingsService(
            PlayerService playerService,
            AudioSettingsStore store,
            ScheduledExecutorService persistenceExecutor,
            Supplier<Float> outputVolumeMultiplierSupplier
    ) {
        this.playerService = Objects.requireNonNull(playerService, "playerService");
        this.store = Objects.requireNonNull(store, "store");
        this.persistenceExecutor = Objects.requireNonNull(persistenceExecutor, "persistenceExecutor");
        this.outputVolumeMultiplierSupplier =
                Objects.requireNonNull(outputVolumeMultiplierSupplier, "outputVolumeMultiplierSupplier");
        // Settings are loaded synchronously here, so construction blocks on the store.
        this.settings = store.load();
    }

    public AudioSettings settings() {
        return settings;
    }

    public void addListener(Runnable listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    public void removeListener(Runnable listener) {
        listeners.remove(Objects.requireNonNull(listener, "listener"));
    }

    public void setModVolume(float volume) {
        update(current -> current.withModVolume(volume));
    }

    public void setFollowMinecraftMusicVolume(boolean value) {
        update(current -> current.withFollowMinecraftMusicVolume(value));
    }

    public void setPauseWhenUnfocused(boolean value) {
        update(current -> current.withPauseWhenUnfocused(value));
    }

    public void setPauseWhenGamePaused(boolean value) {
        update(current -> current.withPauseWhenGamePaused(value));
    }

    public void setSuppressVanillaMusicWhilePlaying(boolean value) {
        update(current -> current.withSuppressVanillaMusicWhilePlaying(value));
    }

    /**
     * Applies Minecraft's MUSIC volume each client tick and coalesces command submission so
     * rapid slider movements emit at most one playback mutation at a time.
     */
    public void onClientTick(Minecraft minecraft) {
        // After shutdown, tick updates stop pushing volume to the player service.
        if (closed.get()) return;
        applyEffectiveVolume(Objects.requireNonNull(minecraft, "minecraft"));
    }

    /**
     * Applies the current slider position immediately instead of waiting for the next client tick.
     */
    public void initializeRuntimeVolume(Minecraft minecraft) {
        applyEffectiveVolume(Objects.requireNonNull(minecraft, "minecraft"));
    }

    /**
     * Submits the current effective runtime volume, including the output volume multiplier.
     */
    public void refreshRuntimeVolume() {
        if (closed.get()) return;
        // Reads Minecraft's MUSIC volume through the global client instance, since no Minecraft is
        // passed in.
        applyEffectiveVolume(Minecraft.getInstance());
    }

    /** Stops further writes, cancels a pending debounced save and saves the current settings once. */
    public CompletionStage<Void> shutdown() {
        // Only the first caller proceeds; later calls get an already completed stage and cause no
        // second save.
        if (!closed.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        synchronized (persistenceLock) {
            if (delayedSave != null) {
                // cancel(false) does not interrupt a save that is already running; the final save
                // below is queued behind it on the single executor thread.
                delayedSave.cancel(false);
                delayedSave = null;
            }
        }
        CompletableFuture<Void> completion = new CompletableFuture<>();
        try {
            // The final save captures settings when it runs, and the executor is shut down in
            // finally whether or not the save succeeds.
            persistenceExecutor.execute(() -> {
                try {
                    store.save(settings);
                    completion.complete(null);
                } catch (IOException failure) {
                    LOGGER.log(System.Logger.Level.WARNING, "Unable to persist final audio settings", failure);
                    completion.completeExceptionally(failure);
                } finally {
                    persistenceExecutor.shutdown();
                }
            });
        } catch (RuntimeException rejected) {
            // If the executor rejects the task, for example because it is already shut down, the
            // returned stage fails with that exception instead of throwing.
            completion.completeExceptionally(rejected);
        }
        return completion;
    }

    @Override
    public void close() {
        shutdown();
    }

    private void update(UnaryOperator<AudioSettings> operation) {
        Objects.requireNonNull(operation, "operation");
        if (closed.get()) return;

        AudioSettings updated = Objects.requireNonNull(operation.apply(settings), "updated settings");
        // An update that changes nothing triggers no volume push, no listener call and no save.
        if (updated.equals(settings)) return;

        settings = updated;
        // Volume is applied before listeners run, and the save is scheduled last.
        applyEffectiveVolume(Minecraft.getInstance());
        notifyListeners();
        schedulePersistence();
    }

    private void applyEffectiveVolume(Minecraft minecraft) {
        AudioSettings snapshot = settings;
        float minecraftMusicVolume =
                minecraft.options.getSoundSourceVolume(SoundSource.MUSIC);
        // Worked example: modVolume 0.5 following Minecraft with MUSIC at 0.8 gives 0.4; a
        // multiplier of 0.5 then makes the effective volume 0.2.
        float baseEffective = snapshot.effectiveVolume(minecraftMusicVolume);
        float effective = baseEffective * resolveOutputVolumeMultiplier();
        synchronized (volumeDispatchLock) {
            requestedVolume = effective;
            // While a dispatch is in flight the new value is only recorded; the completion handler
            // reads requestedVolume and sends the latest one, so intermediate slider positions are
            // dropped.
            if (volumeDispatchInFlight) return;
            dispatchLatestVolumeLocked();
        }
    }

    private float resolveOutputVolumeMultiplier() {
        try {
            Float supplied = outputVolumeMultiplierSupplier.get();
            if (supplied == null || !Float.isFinite(supplied)) return 1.0F;
            // Clamping keeps the multiplier in range: 1.7 becomes 1.0 and -0.2 becomes 0.0.
            return Math.max(0.0F, Math.min(1.0F, supplied));
        } catch (RuntimeException failure) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Unable to resolve adaptive Music Player output multiplier", failure);
            return 1.0F;
        }
    }

    private void dispatchLatestVolumeLocked() {
        float candidate = requestedVolume;
        if (!Float.isFinite(candidate)) return;
        if (Float.isFinite(lastSubmittedVolume)
                && Math.abs(lastSubmittedVolume - candidate) < VOLUME_EPSILON) {
            return;
        }
        volumeDispatchInFlight = true;
        // Flag and last value are set before the call so a completion arriving on another thread
        // sees a consistent state.
        lastSubmittedVolume = candidate;
        try {
            // If the returned stage is already complete, the callback runs immediately on this
            // thread while volumeDispatchLock is held; Java monitors are reentrant, so re-entering
            // the lock there does not deadlock.
            playerService.setVolume(candidate).whenComplete(
                    (ignored, failure) -> onVolumeDispatchCompleted(candidate, failure));
        } catch (RuntimeException failure) {
            // A synchronous throw is handled like an asynchronous failure so the in-flight flag is
            // cleared and later volumes can still be sent.
            onVolumeDispatchCompleted(candidate, failure);
        }
    }

    private void onVolumeDispatchCompleted(float dispatchedVolume, Throwable failure) {
        boolean shouldLogFailure = failure != null;
        synchronized (volumeDispatchLock) {
            volumeDispatchInFlight = false;
            if (failure != null) {
                // On failure the last submitted value is forgotten only if it is still the failed
                // one, so the same volume is resent on the next request; no retry happens here.
                if (Math.abs(lastSubmittedVolume - dispatchedVolume) < VOLUME_EPSILON) {
                    lastSubmittedVolume = Float.NaN;
                }
            } else if (Float.isFinite(requestedVolume)
                    && Math.abs(requestedVolume - dispatchedVolume) >= VOLUME_EPSILON) {
                dispatchLatestVolumeLocked();
            }
        }
        // Logging happens after the lock is released so the logger call does not hold
        // volumeDispatchLock.
        if (shouldLogFailure) {
            LOGGER.log(System.Logger.Level.WARNING, "Unable to apply Music Player volume", failure);
        }
    }

    private void notifyListeners() {
        // CopyOnWriteArrayList iterates a snapshot, so listeners may add or remove listeners
        // during notification without affecting this loop.
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException failure) {
                LOGGER.log(System.Logger.Level.WARNING, "Audio settings listener failed", failure);
            }
        }
    }

    private void schedulePersistence() {
        synchronized (persistenceLock) {
            // Each update cancels and reschedules the save: updates at 0, 100 and 200 ms produce a
            // single save about 450 ms after the first.
            if (delayedSave != null) delayedSave.cancel(false);
            delayedSave = persistenceExecutor.schedule(
                    this::persistLatest, SAVE_DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    private void persistLatest() {
        // Once closed, debounced saves do nothing; the final save from shutdown covers the latest
        // settings.
        if (closed.get()) return;
        try {
            // Saves whatever settings hold when the task runs, not the value at scheduling time.
            store.save(settings);
        } catch (IOException failure) {
            LOGGER.log(System.Logger.Level.WARNING, "Unable to persist audio settings", failure);
        }
    }
}
