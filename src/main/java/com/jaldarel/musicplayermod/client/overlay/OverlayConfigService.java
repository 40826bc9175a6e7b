/*
 * Keeps the current overlay config in memory for readers on any thread and writes changes to the
 * store on one background thread. Setters hand a transform to update, which swaps in the new
 * immutable config and restarts a 150 ms save timer, so a burst of changes ends in a single save
 * of the newest value. shutdown blocks further changes, cancels the waiting timer, saves once more
 * and then stops the executor; close just calls it.
 */
package com.jaldarel.musicplayermod.client.overlay;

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

/** Thread-safe owner that keeps saving entirely off the client render path. */
public final class OverlayConfigService implements AutoCloseable {
    private static final long SAVE_DEBOUNCE_MILLIS = 150L;
    private static final System.Logger LOGGER = System.getLogger(OverlayConfigService.class.getName());

    private final OverlayConfigStore store;
    private final ScheduledExecutorService persistenceExecutor;
    private final Object persistenceLock = new Object();
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Volatile, so other threads see each new config without taking the update lock.
     */
    private volatile OverlayConfig config;
    /**
     * Guarded by persistenceLock; the one save waiting out its delay, or null.
     */
    private ScheduledFuture<?> delayedSave;

    public OverlayConfigService(OverlayConfigStore store) {
        this.store = Objects.requireNonNull(store, "store");
        this.config = store.load();
        // Daemon thread, so a waiting save does not keep the JVM running at exit.
        this.persistenceExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "JaldaRel-OverlayConfig");
            thread.setDaemon(true);
            return thread;
        });
    }

    public OverlayConfig config() {
        return config;
    }

    public void setAnchor(OverlayAnchor anchor) {
        update(current -> current.withAnchor(Objects.requireNonNull(anchor, "anchor")));
    }

    public void moveTo(int offsetX, int offsetY) {
        update(current -> current.withOffsets(offsetX, offsetY));
    }

    public void reset() {
        update(ignored -> OverlayConfig.defaults());
    }

    public void setEnabled(boolean enabled) {
        update(current -> current.withEnabled(enabled));
    }

    public void setVinylVisible(boolean visible) {
        update(current -> current.withVinylVisible(visible));
    }

    public void setAnimationsEnabled(boolean enabled) {
        update(current -> current.withAnimationsEnabled(enabled));
    }

    public void setVinylStyle(OverlayVinylStyle style) {
        update(current -> current.withVinylStyle(Objects.requireNonNull(style, "style")));
    }

    public void cycleVinylStyle() {
        update(current -> current.withVinylStyle(current.vinylStyle().next()));
    }

    public CompletionStage<Void> shutdown() {
        // Only the first call performs the final save; later calls get an already completed
        // future, even if that save failed.
        if (!closed.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        synchronized (persistenceLock) {
            if (delayedSave != null) {
                // cancel(false) lets a save already running finish; the final save below runs
                // after it on the same single thread.
                delayedSave.cancel(false);
                delayedSave = null;
            }
        }

        CompletableFuture<Void> completion = new CompletableFuture<>();
        try {
            // execute may throw, for example if the executor no longer accepts tasks; that failure
            // completes the returned future exceptionally instead of escaping.
            persistenceExecutor.execute(() -> {
                try {
                    store.save(config);
                    completion.complete(null);
                } catch (IOException saveFailure) {
                    completion.completeExceptionally(saveFailure);
                } finally {
                    // The executor stops only after the final save, whatever its outcome.
                    persistenceExecutor.shutdown();
                }
            });
        } catch (RuntimeException failure) {
            completion.completeExceptionally(failure);
        }
        return completion;
    }

    @Override
    public void close() {
        shutdown();
    }

    /**
     * Synchronized, so two setters on different threads apply one after the other and neither
     * change is lost.
     */
    private synchronized void update(UnaryOperator<OverlayConfig> operation) {
        Objects.requireNonNull(operation, "operation");
        // Once closed, changes are ignored, so the config written by the final save stays the last
        // one.
        if (closed.get()) {
            return;
        }

        OverlayConfig updated = Objects.requireNonNull(operation.apply(config), "updated config");
        // Records compare by value, so setting the anchor it already has schedules no save.
        if (updated.equals(config)) {
            return;
        }
        config = updated;
        schedulePersistence();
    }

    private void schedulePersistence() {
        synchronized (persistenceLock) {
            // Debounce: three changes 50 ms apart each cancel the waiting save, leaving one save
            // about 150 ms after the last change.
            if (delayedSave != null) {
                delayedSave.cancel(false);
            }
            delayedSave = persistenceExecutor.schedule(this::persistLatest,
                    SAVE_DEBOUNCE_MILLIS,
                    TimeUnit.MILLISECONDS);
        }
    }

    private void persistLatest() {
        // A save still queued at shutdown is skipped; the final save writes the same frozen
        // config.
        if (closed.get()) {
            return;
        }
        try {
            store.save(config);
        } catch (IOException failure) {
            // Failures are only logged; the config stays in memory and the next change tries
            // again.
            LOGGER.log(System.Logger.Level.WARNING, "Unable to persist overlay settings", failure);
        }
    }
}
