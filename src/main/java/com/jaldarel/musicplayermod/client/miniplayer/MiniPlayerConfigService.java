/*
 * Holds the current MiniPlayerConfig in a volatile field, replaces it with a new immutable record
 * on each change, and saves it on one daemon thread. Each change cancels any pending save and
 * schedules a new one SAVE_DEBOUNCE_MILLIS later, so a burst of changes leads to a single write.
 * The claim methods set a migration flag once and report whether this call set it. shutdown marks
 * the service closed, drops the pending save and runs one final save on the same thread. After
 * that, updates are ignored and claims return false.
 */
package com.jaldarel.musicplayermod.client.miniplayer;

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

/** Thread-safe owner of the Mini Player settings that keeps saving off the client render path. */
public final class MiniPlayerConfigService {
    /**
     * Debounce window; for example, changes at 0 ms and 100 ms cancel the first save and write
     * once, at about 250 ms.
     */
    private static final long SAVE_DEBOUNCE_MILLIS = 150L;
    private static final System.Logger LOGGER = System.getLogger(MiniPlayerConfigService.class.getName());

    private final MiniPlayerConfigStore store;
    private final ScheduledExecutorService persistenceExecutor;
    private final Object persistenceLock = new Object();
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Volatile so the render thread and the save thread see the latest record without locking;
     * readers always get a whole immutable record.
     */
    private volatile MiniPlayerConfig config;
    /**
     * Guarded by persistenceLock; it holds the only save still pending, or null.
     */
    private ScheduledFuture<?> delayedSave;

    public MiniPlayerConfigService(MiniPlayerConfigStore store) {
        this.store = Objects.requireNonNull(store, "store");
        // The file is read once, synchronously, when the service is built; later changes live only
        // in memory until a save runs.
        this.config = store.load();
        this.persistenceExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "JaldaRel-MiniPlayerConfig");
            // A daemon thread does not keep the JVM alive, so a pending save is lost unless
            // shutdown runs first.
            thread.setDaemon(true);
            return thread;
        });
    }

    public MiniPlayerConfig config() {
        return config;
    }

    public void setAnchor(MiniPlayerAnchor anchor) {
        update(current -> current.withAnchor(Objects.requireNonNull(anchor, "anchor")));
    }

    /**
     * Restores the default anchor. The migration bookkeeping is kept, so a reset never re-runs a
     * key-binding migration.
     */
    public void reset() {
        update(current -> current.withAnchor(MiniPlayerConfig.defaults().anchor()));
    }

    /**
     * True exactly once over the life of the settings file; the claim is saved with the config.
     */
    public synchronized boolean claimLegacyKeybindMigration() {
        // synchronized makes the check and the update one step for the claim methods, so two
        // claiming threads cannot both see false and both return true.
        if (closed.get() || config.legacyKeybindMigrationCompleted()) {
            return false;
        }
        update(current -> current.withLegacyKeybindMigrationCompleted(true));
        return true;
    }

    /**
     * True exactly once over the life of the settings file; the claim is saved with the config.
     */
    public synchronized boolean claimTransportKeyOrderRollback() {
        if (closed.get() || config.transportKeybindOrderRollbackCompleted()) {
            return false;
        }
        update(current -> current.withTransportKeybindOrderRollbackCompleted(true));
        return true;
    }

    public CompletionStage<Void> shutdown() {
        // Only the first call does the work; later calls get a future that is already complete and
        // do not wait for the first save.
        if (!closed.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        synchronized (persistenceLock) {
            if (delayedSave != null) {
                // cancel(false) does not interrupt a save already running, and a timer that still
                // fires finds closed set and skips the write.
                delayedSave.cancel(false);
                delayedSave = null;
            }
        }

        CompletableFuture<Void> completion = new CompletableFuture<>();
        try {
            // The final save runs on the persistence thread, so it is queued behind any save
            // already running, and the executor shuts down after it whether or not it fails.
            persistenceExecutor.execute(() -> {
                try {
                    store.save(config);
                    completion.complete(null);
                } catch (IOException saveFailure) {
                    completion.completeExceptionally(saveFailure);
                } finally {
                    persistenceExecutor.shutdown();
                }
            });
        } catch (RuntimeException failure) {
            // execute can throw, for example RejectedExecutionException when the executor no
            // longer takes tasks; the failure is then reported through the future instead of
            // thrown.
            completion.completeExceptionally(failure);
        }
        return completion;
    }

    private void update(UnaryOperator<MiniPlayerConfig> operation) {
        Objects.requireNonNull(operation, "operation");
        if (closed.get()) {
            return;
        }

        // A null result from the operation fails here, before the config field is changed.
        MiniPlayerConfig updated = Objects.requireNonNull(operation.apply(config), "updated config");
        // An equal record means nothing to save, so setting the same anchor again schedules no
        // write.
        if (updated.equals(config)) {
            return;
        }
        config = updated;
        schedulePersistence();
    }

    private void schedulePersistence() {
        synchronized (persistenceLock) {
            if (delayedSave != null) {
                delayedSave.cancel(false);
            }
            // The new save replaces the pending one, so only the latest change inside the window
            // triggers a write.
            delayedSave = persistenceExecutor.schedule(this::persistLatest,
                    SAVE_DEBOUNCE_MILLIS,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Saves whatever config is current when the timer fires. Failures are only logged.
     */
    private void persistLatest() {
        if (closed.get()) {
            return;
        }
        try {
            // Reads the volatile field at fire time, so it saves the newest config even if it
            // changed after this save was scheduled.
            store.save(config);
        } catch (IOException failure) {
            LOGGER.log(System.Logger.Level.WARNING, "Unable to persist Mini Player settings", failure);
        }
    }
}
