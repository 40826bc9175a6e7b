/*
 * Keeps the current settings in memory and saves them to the store on a single daemon thread.
 * Saves are debounced, so a burst of changes within 250 ms produces one write of the latest value.
 * Settings load once at construction. Shutdown is one-shot: it cancels any pending debounced save,
 * queues a final save and then stops the executor; updates after shutdown are ignored.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;

public final class AdaptiveAudioSettingsService implements AutoCloseable {

  private static final System.Logger LOGGER =
      System.getLogger(AdaptiveAudioSettingsService.class.getName());
  private static final long SAVE_DEBOUNCE_MILLIS = 250L;

  private final AdaptiveAudioSettingsStore store;
  private final ScheduledExecutorService persistenceExecutor;
  /**
   * Set once by shutdown. Updates and debounced saves check it, so neither takes effect
   * afterwards.
   */
  private final AtomicBoolean closed = new AtomicBoolean(false);
  private final Object persistenceLock = new Object();
  /**
   * Volatile so that the save thread reads the newest value written by the updating thread.
   */
  private volatile AdaptiveAudioSettings settings;
  /**
   * Guarded by persistenceLock.
   */
  private ScheduledFuture<?> delayedSave;

  public AdaptiveAudioSettingsService(AdaptiveAudioSettingsStore store) {
    this(
        store,
        Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform()
                .name("minecraft-music-player-adaptive-audio-settings-")
                .daemon(true)
                .factory()));
  }

  AdaptiveAudioSettingsService(
      AdaptiveAudioSettingsStore store, ScheduledExecutorService persistenceExecutor) {
    this.store = Objects.requireNonNull(store, "store");
    this.persistenceExecutor =
        Objects.requireNonNull(persistenceExecutor, "persistenceExecutor");
    this.settings = store.load();
  }

  public AdaptiveAudioSettings settings() {
    return settings;
  }

  public void setEnabled(boolean value) {
    update(current -> current.withEnabled(value));
  }

  public void setEnvironmentEffectsEnabled(boolean value) {
    update(current -> current.withEnvironmentEffectsEnabled(value));
  }

  public void setDuckingFloor(float value) {
    update(current -> current.withDuckingFloor(value));
  }

  public void setDuckingAttackMillis(int value) {
    update(current -> current.withDuckingAttackMillis(value));
  }

  public void setDuckingReleaseMillis(int value) {
    update(current -> current.withDuckingReleaseMillis(value));
  }

  public CompletionStage<Void> shutdown() {
    // A second call returns an already-completed stage, not the first call's result.
    if (!closed.compareAndSet(false, true)) {
      return CompletableFuture.completedFuture(null);
    }
    synchronized (persistenceLock) {
      if (delayedSave != null) {
        // cancel(false) lets a save that is already running finish; a save that starts later
        // returns early because closed is set.
        delayedSave.cancel(false);
        delayedSave = null;
      }
    }
    CompletableFuture<Void> completion = new CompletableFuture<>();
    try {
      // The executor has one thread, so this final save runs after any save already in progress.
      persistenceExecutor.execute(
          () -> {
            try {
              store.save(settings);
              completion.complete(null);
            } catch (IOException failure) {
              LOGGER.log(
                  System.Logger.Level.WARNING,
                  "Unable to persist final adaptive audio settings",
                  failure);
              completion.completeExceptionally(failure);
            } finally {
              // The executor is shut down inside the task so that it stops only after the final
              // save.
              persistenceExecutor.shutdown();
            }
          });
    } catch (RuntimeException rejected) {
      // If execute throws, for example after an earlier executor shutdown, the failure is reported
      // through the stage.
      completion.completeExceptionally(rejected);
    }
    return completion;
  }

  @Override
  public void close() {
    shutdown();
  }

  private void update(UnaryOperator<AdaptiveAudioSettings> operation) {
    Objects.requireNonNull(operation, "operation");
    if (closed.get()) {
      return;
    }
    // Validation failures throw out of operation.apply and leave the current settings unchanged.
    AdaptiveAudioSettings updated = Objects.requireNonNull(
        operation.apply(settings), "updated settings");
    // Equal records mean nothing changed, so no save is scheduled.
    if (updated.equals(settings)) {
      return;
    }
    settings = updated;
    schedulePersistence();
  }

  private void schedulePersistence() {
    synchronized (persistenceLock) {
      if (delayedSave != null) {
        // Each change cancels the pending save, restarting the 250 ms delay.
        delayedSave.cancel(false);
      }
      delayedSave =
          persistenceExecutor.schedule(
              this::persistLatest, SAVE_DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS);
    }
  }

  private void persistLatest() {
    if (closed.get()) {
      return;
    }
    try {
      // Reads the volatile field when the save runs, so the newest value is saved even after
      // several updates.
      store.save(settings);
    } catch (IOException failure) {
      LOGGER.log(
          System.Logger.Level.WARNING,
          "Unable to persist adaptive audio settings",
          failure);
    }
  }
}
