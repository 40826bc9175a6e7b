/*
 * Serializes queue and playback commands by chaining each one onto a shared tail future, under a
 * lock, so that their bodies run in order on the command executor and share the queue, history and
 * active-playback fields without concurrent mutation. Starting playback issues a fresh transition
 * token. Start continuations compare their captured token with the current one and cancel
 * themselves once a newer command has replaced it. Player completion, failure and stop events are
 * queued as internal commands and acted on only when they match the session this service started;
 * they drive auto-advance, one automatic retry, or stop handling. After each successful start, the
 * entry that would play next is resolved in the background and cached for up to 30 seconds. Most
 * commands end by saving queue and history through the repository, and a save failure is only
 * logged.
 */
package com.jaldarel.musicplayermod.playlist.application;

import com.jaldarel.musicplayermod.core.application.PlayerService;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackSession;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.core.event.PlaybackEvent;
import com.jaldarel.musicplayermod.core.event.PlaybackEventType;
import com.jaldarel.musicplayermod.core.event.PlaybackListener;
import com.jaldarel.musicplayermod.playlist.domain.PlaybackHistoryEntry;
import com.jaldarel.musicplayermod.playlist.domain.PlaybackHistorySnapshot;
import com.jaldarel.musicplayermod.playlist.domain.PlaybackQueue;
import com.jaldarel.musicplayermod.playlist.domain.QueueEntry;
import com.jaldarel.musicplayermod.playlist.domain.QueueSnapshot;
import com.jaldarel.musicplayermod.playlist.domain.RepeatMode;
import com.jaldarel.musicplayermod.playlist.event.QueueEvent;
import com.jaldarel.musicplayermod.playlist.event.QueueEventType;
import com.jaldarel.musicplayermod.playlist.event.QueueListener;
import com.jaldarel.musicplayermod.playlist.exception.QueueClosedException;
import com.jaldarel.musicplayermod.playlist.infrastructure.memory.InMemoryQueueStateRepository;
import com.jaldarel.musicplayermod.playlist.spi.QueueStateRepository;
import com.jaldarel.musicplayermod.playlist.spi.QueueTrackResolver;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Owns the single public-thread-safe command path for queue and playback state.
 *
 * <p>
 * All mutating operations are enqueued on one internal executor. The queue and
 * playback history are therefore never mutated concurrently.
 */
public final class QueuePlaybackService {
    /**
     * Used by every public constructor that takes no explicit limit. The newest-first history is
     * trimmed to this many entries.
     */
    public static final int DEFAULT_PLAYBACK_HISTORY_LIMIT = 100;
    private static final System.Logger LOGGER = System.getLogger(QueuePlaybackService.class.getName());
    /**
     * A prefetched track counts as fresh for 30 seconds after it was prepared. An older one is
     * dropped when play begins, and the entry is resolved again.
     */
    private static final Duration NEXT_TRACK_PREFETCH_MAX_AGE = Duration.ofSeconds(30);

    private final PlayerService playerService;
    private final PlaybackQueue queue;
    private final QueueStateRepository stateRepository;
    private final QueueTrackResolver trackResolver;
    private final int historyLimit;
    /**
     * Runs command bodies, the async continuations that touch shared fields, and prefetch
     * completion callbacks. It is shut down once the shutdown stage finishes.
     */
    private final ExecutorService commandExecutor;
    /**
     * Guards reads and writes of commandTail, so two concurrent submissions cannot chain onto the
     * same tail and run out of order.
     */
    private final Object commandLock = new Object();
    /**
     * Set once by shutdown. After that, public commands fail with QueueClosedException, while
     * internal submissions such as player events and shutdown itself still run.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Copy-on-write lets publish iterate while other threads add or remove listeners, without
     * locking.
     */
    private final CopyOnWriteArrayList<QueueListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the newest start first through addFirst, and is trimmed from the end once it exceeds
     * historyLimit.
     */
    private final Deque<PlaybackHistoryEntry> playbackHistory = new ArrayDeque<>();
    /**
     * Kept in a field so that the exact reference registered in the constructor can be removed
     * again in shutdown.
     */
    private final PlaybackListener playbackListener = this::onPlaybackEvent;

    /**
     * Completes when the last accepted command is done (or, for playback transitions, accepted).
     * It is always normalized to complete normally, so one failed command never blocks the
     * commands after it.
     */
    private CompletableFuture<Void> commandTail = CompletableFuture.completedFuture(null);
    /**
     * Increases by one on every history change and is restored from the repository. It travels
     * with each history snapshot.
     */
    private long historyRevision;
    /**
     * Entry most recently started by this service. It is cleared when that entry is removed, and
     * on clear, replace and restore. remove, removeAll and the shuffle prefetch read it.
     */
    private UUID activeQueueEntryId;
    /**
     * Player session id of the start this service completed last. Player events for any other
     * session are ignored. It is null while a start is pending and after a stop or failure.
     */
    private UUID activePlaybackSessionId;
    /**
     * Token of the newest start or stop. A continuation that captured an older token treats its
     * work as superseded.
     */
    private UUID activePlaybackTransitionId;
    /**
     * Entry that has already used its single automatic retry. Starting an entry through
     * playEntryInternal or the two-argument playEntryImmediately resets it.
     */
    private UUID automaticallyRetriedEntryId;
    /**
     * A completed prefetch result together with the time it was prepared. It can be consumed only
     * once, by resolveEntryForPlayback.
     */
    private PreparedTrack prefetchedTrack;
    /**
     * With prefetchingTrack, describes a prefetch still in flight. If that same entry is played
     * before the prefetch finishes, the pending stage is reused.
     */
    private UUID prefetchingEntryId;
    private CompletionStage<MediaTrack> prefetchingTrack;

    /**
     * Each public constructor fills in defaults and delegates to the package-private constructor:
     * a new queue, an in-memory repository, the identity resolver, the default history limit and a
     * new single-thread executor.
     */
    public QueuePlaybackService(PlayerService playerService) {
        this(
                playerService,
                new PlaybackQueue(),
                new InMemoryQueueStateRepository(),
                QueueTrackResolver.identity(),
                DEFAULT_PLAYBACK_HISTORY_LIMIT,
                newCommandExecutor());
    }

    public QueuePlaybackService(PlayerService playerService, QueueStateRepository stateRepository) {
        this(playerService, new PlaybackQueue(), stateRepository, QueueTrackResolver.identity(), DEFAULT_PLAYBACK_HISTORY_LIMIT,
                newCommandExecutor());
    }

    public QueuePlaybackService(PlayerService playerService, QueueStateRepository stateRepository,
            QueueTrackResolver trackResolver) {
        this(playerService, new PlaybackQueue(), stateRepository, trackResolver, DEFAULT_PLAYBACK_HISTORY_LIMIT,
                newCommandExecutor());
    }

    public QueuePlaybackService(PlayerService playerService, PlaybackQueue queue, int historyLimit) {
        this(playerService, queue, new InMemoryQueueStateRepository(), QueueTrackResolver.identity(), historyLimit, newCommandExecutor());
    }

    public QueuePlaybackService(PlayerService playerService, PlaybackQueue queue,
            QueueStateRepository stateRepository, int historyLimit) {
        this(playerService, queue, stateRepository, QueueTrackResolver.identity(), historyLimit, newCommandExecutor());
    }

    public QueuePlaybackService(PlayerService playerService, PlaybackQueue queue,
            QueueStateRepository stateRepository, QueueTrackResolver trackResolver, int historyLimit) {
        this(playerService, queue, stateRepository, trackResolver, historyLimit, newCommandExecutor());
    }

    /**
     * The package-private overloads take the command executor from the caller instead of creating
     * one.
     */
    QueuePlaybackService(PlayerService playerService, PlaybackQueue queue,
            QueueStateRepository stateRepository, int historyLimit, ExecutorService commandExecutor) {
        this(playerService, queue, stateRepository, QueueTrackResolver.identity(), historyLimit, commandExecutor);
    }

    /**
     * Validates every argument, then registers the player listener last. From that point, player
     * events are queued as internal commands.
     */
    QueuePlaybackService(PlayerService playerService, PlaybackQueue queue,
            QueueStateRepository stateRepository, QueueTrackResolver trackResolver,
            int historyLimit, ExecutorService commandExecutor) {
        this.playerService = Objects.requireNonNull(playerService, "playerService");
        this.queue = Objects.requireNonNull(queue, "queue");
        this.stateRepository = Objects.requireNonNull(stateRepository, "stateRepository");
        this.trackResolver = Objects.requireNonNull(trackResolver, "trackResolver");
        // A limit of zero or less would leave no room for history, so it is rejected before the
        // service registers anything.
        if (historyLimit <= 0) {
            throw new IllegalArgumentException("historyLimit must be positive");
        }
        this.historyLimit = historyLimit;
        this.commandExecutor = Objects.requireNonNull(commandExecutor, "commandExecutor");
        this.playerService.addPlaybackListener(playbackListener);
    }

    /**
     * Loads queue state and history concurrently, then applies both on the command executor. The
     * supplier returns the whole chain, so later commands wait until restore has been applied. An
     * absent queue snapshot leaves the in-memory queue as it is. The restore itself is not saved
     * back to the repository.
     */
    public CompletionStage<Void> restoreFromPersistence() {
        return submit(() -> stateRepository.loadQueueState()
                .thenCombine(stateRepository.loadPlaybackHistory(historyLimit), RestoredState::new)
                .thenApplyAsync(restored -> {
                    restored.queueSnapshot().ifPresent(queue::restore);
                    playbackHistory.clear();
                    playbackHistory.addAll(restored.historySnapshot().entries());
                    // Trims repository output that exceeds the limit. For example, 120 stored
                    // entries with a limit of 100 lose the 20 at the end.
                    while (playbackHistory.size() > historyLimit) {
                        playbackHistory.removeLast();
                    }
                    historyRevision = restored.historySnapshot().revision();
                    // With no session known to belong to the restored state, player events from
                    // earlier starts no longer match and are ignored.
                    activeQueueEntryId = null;
                    activePlaybackSessionId = null;
                    activePlaybackTransitionId = null;
                    invalidatePrefetch();
                    publish(
                            QueueEventType.PERSISTENCE_RESTORED,
                            queue.snapshot().currentEntry(),
                            Optional.of("Persistent queue state restored"));
                    return null;
                }, commandExecutor));
    }

    /**
     * A null track throws inside the command body, and submit turns that into a failed stage. The
     * snapshot is captured before saving, and the stage completes after the save has finished or
     * its failure has been logged.
     */
    public CompletionStage<QueueSnapshot> enqueue(MediaTrack track) {
        return submit(() -> {
            QueueEntry entry = queue.enqueue(Objects.requireNonNull(track, "track"));
            QueueSnapshot snapshot = queue.snapshot();
            publish(QueueEventType.QUEUE_CHANGED, Optional.of(entry), Optional.of("Track enqueued"));
            return persistCurrentState().thenApply(ignored -> snapshot);
        });
    }

    public CompletionStage<QueueSnapshot> enqueueAll(Collection<MediaTrack> tracks) {
        // The copy is made on the caller's thread, so later changes to the caller's collection
        // cannot affect the queued command. A null element throws directly here instead of failing
        // the stage.
        List<MediaTrack> normalizedTracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
        return submit(() -> {
            List<QueueEntry> added = queue.enqueueAll(normalizedTracks);
            QueueSnapshot snapshot = queue.snapshot();
            // No event is published when nothing was added. The event points at the last entry
            // added.
            if (!added.isEmpty()) {
                publish(QueueEventType.QUEUE_CHANGED, Optional.of(added.getLast()), Optional.of("Tracks enqueued"));
            }
            return persistCurrentState().thenApply(ignored -> snapshot);
        });
    }

    /**
     * Replaces every queued track in one atomic command and leaves playback stopped.
     */
    public CompletionStage<QueueSnapshot> replaceQueue(Collection<MediaTrack> tracks) {
        // The stop, the field reset and the replacement run in sequence on the command executor.
        // Playback is stopped only when this service holds an active session id.
        List<MediaTrack> normalizedTracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
        return submit(() -> stopActivePlaybackIfNeeded()
                .thenApplyAsync(ignored -> {
                    activeQueueEntryId = null;
                    activePlaybackSessionId = null;
                    activePlaybackTransitionId = null;
                    invalidatePrefetch();
                    QueueSnapshot snapshot = queue.replaceAll(normalizedTracks);
                    publish(QueueEventType.QUEUE_CHANGED, Optional.empty(), Optional.of("Queue replaced"));
                    return snapshot;
                }, commandExecutor)
                .thenCompose(snapshot -> persistCurrentState().thenApply(ignored -> snapshot)));
    }

    /**
     * An empty result from selectInitial completes with an empty Optional and leaves playback
     * untouched.
     */
    public CompletionStage<Optional<PlaybackSession>> start() {
        return submitPlaybackTransition(() -> {
            Optional<QueueEntry> entry = queue.selectInitial();
            if (entry.isEmpty()) {
                return CompletableFuture.completedFuture(Optional.empty());
            }
            return playEntryImmediately(entry.get(), Optional.of("Queue started")).thenApply(Optional::of);
        });
    }

    /**
     * Replays the current queue from its first entry.
     *
     * <p>
     * Any audible session is stopped only after the first entry has been selected.
     */
    public CompletionStage<Optional<PlaybackSession>> restartFromBeginning() {
        return submitPlaybackTransition(() -> {
            Optional<QueueEntry> entry = queue.restartFromBeginning();
            if (entry.isEmpty()) {
                return CompletableFuture.completedFuture(Optional.empty());
            }
            return playEntryImmediately(entry.get(), Optional.of("Queue restarted"))
                    .thenApply(Optional::of);
        });
    }

    /**
     * Appends the track, then selects its new entry, so it becomes current without discarding the
     * rest of the queue.
     */
    public CompletionStage<PlaybackSession> playNow(MediaTrack track) {
        return submitPlaybackTransition(() -> {
            QueueEntry entry = queue.enqueue(Objects.requireNonNull(track, "track"));
            queue.select(entry.id());
            publish(QueueEventType.QUEUE_CHANGED, Optional.of(entry), Optional.of("Track enqueued for immediate playback"));
            return playEntryImmediately(entry, Optional.of("Play now"));
        });
    }

    /**
     * The null check fails on the caller's thread. A RuntimeException thrown by select fails the
     * returned stage.
     */
    public CompletionStage<PlaybackSession> playEntry(UUID entryId) {
        Objects.requireNonNull(entryId, "entryId");
        return submitPlaybackTransition(() -> {
            QueueEntry entry = queue.select(entryId);
            return playEntryImmediately(entry, Optional.of("Queue entry selected"));
        });
    }

    /**
     * Passes stopWhenExhausted as true, so skipping past the last entry stops audible playback and
     * reports QUEUE_FINISHED instead of leaving the old track playing.
     */
    public CompletionStage<Optional<PlaybackSession>> skipNext() {
        return submitPlaybackTransition(() -> advanceImmediately(Optional.of("Skipped to next entry"), true));
    }

    /**
     * When there is no previous entry, the method completes empty and changes neither playback nor
     * the transition token.
     */
    public CompletionStage<Optional<PlaybackSession>> skipPrevious() {
        return submitPlaybackTransition(() -> {
            Optional<QueueEntry> previous = queue.selectPrevious();
            if (previous.isEmpty()) {
                return CompletableFuture.completedFuture(Optional.empty());
            }
            return playEntryImmediately(previous.get(), Optional.of("Skipped to previous entry"))
                    .thenApply(Optional::of);
        });
    }

    /**
     * Stops whatever the player reports as playing or paused, even a session that this service did
     * not start. activeQueueEntryId is kept, so the current entry is unchanged.
     */
    public CompletionStage<Void> stop() {
        return submit(() -> stopCurrentAudiblePlayback()
                .thenRunAsync(() -> {
                    // This stop command is now the sole transition owner. Any older
                    // playback-start continuation must see its captured token as stale.
                    activePlaybackSessionId = null;
                    activePlaybackTransitionId = null;
                    publish(
                            QueueEventType.CURRENT_ENTRY_CHANGED,
                            queue.snapshot().currentEntry(),
                            Optional.of("Playback stopped"));
                }, commandExecutor)
                .thenCompose(ignored -> persistCurrentState()));
    }

    /**
     * Playback is stopped only when the entry is both the queue's current entry and the one this
     * service started. Removing any other entry leaves the audio running. An unknown id fails the
     * stage with IllegalArgumentException after the stop stage.
     */
    public CompletionStage<QueueSnapshot> remove(UUID entryId) {
        Objects.requireNonNull(entryId, "entryId");
        return submit(() -> {
            boolean removingActiveEntry = queue.isCurrent(entryId) && entryId.equals(activeQueueEntryId);
            CompletionStage<Void> stopStage = removingActiveEntry
                    ? stopActivePlaybackIfNeeded()
                    : CompletableFuture.completedFuture(null);
            return stopStage.thenApplyAsync(ignored -> {
                Optional<QueueEntry> removed = queue.remove(entryId);
                if (removed.isEmpty()) {
                    throw new IllegalArgumentException("Queue entry does not exist: " + entryId);
                }
                if (removingActiveEntry) {
                    activeQueueEntryId = null;
                    activePlaybackSessionId = null;
                    activePlaybackTransitionId = null;
                }
                // Prefetch is dropped on every removal, because the removed entry may have been
                // the one prefetched, or the upcoming entry may now be different.
                invalidatePrefetch();
                QueueSnapshot snapshot = queue.snapshot();
                publish(QueueEventType.QUEUE_CHANGED, removed, Optional.of("Queue entry removed"));
                return snapshot;
            }, commandExecutor).thenCompose(snapshot -> persistCurrentState().thenApply(ignored -> snapshot));
        });
    }

    /**
     * Removes all given queue entries as one command.
     *
     * <p>
     * Like {@link #remove(UUID)}, the operation stops playback before mutation
     * only when the active entry is being removed.
     */
    public CompletionStage<QueueSnapshot> removeAll(Collection<UUID> entryIds) {
        // Set.copyOf drops duplicates and throws on null ids. An empty set returns a snapshot that
        // still waits for earlier commands but does not mutate or save anything.
        Set<UUID> normalizedIds = Set.copyOf(Objects.requireNonNull(entryIds, "entryIds"));
        if (normalizedIds.isEmpty()) {
            return snapshot();
        }
        return submit(() -> {
            // Unlike remove, this checks only against activeQueueEntryId and does not consult
            // queue.isCurrent.
            boolean removingActiveEntry = activeQueueEntryId != null && normalizedIds.contains(activeQueueEntryId);
            CompletionStage<Void> stopStage = removingActiveEntry
                    ? stopActivePlaybackIfNeeded()
                    : CompletableFuture.completedFuture(null);
            return stopStage.thenApplyAsync(ignored -> {
                List<QueueEntry> removed = queue.removeAll(normalizedIds);
                // Fails only when none of the ids existed. For example, three ids with two present
                // succeed, with the detail "2 queue entries removed".
                if (removed.isEmpty()) {
                    throw new IllegalArgumentException("No selected queue entries exist");
                }
                if (removingActiveEntry) {
                    activeQueueEntryId = null;
                    activePlaybackSessionId = null;
                    activePlaybackTransitionId = null;
                }
                invalidatePrefetch();
                QueueSnapshot snapshot = queue.snapshot();
                publish(
                        QueueEventType.QUEUE_CHANGED,
                        Optional.empty(),
                        Optional.of(removed.size() + " queue entries removed"));
                return snapshot;
            }, commandExecutor).thenCompose(snapshot -> persistCurrentState().thenApply(ignored -> snapshot));
        });
    }

    /**
     * Clearing follows the same order as replaceQueue: stop if a session is held, reset fields,
     * clear, publish, then save.
     */
    public CompletionStage<QueueSnapshot> clearQueue() {
        return submit(() -> stopActivePlaybackIfNeeded()
                .thenApplyAsync(ignored -> {
                    activeQueueEntryId = null;
                    activePlaybackSessionId = null;
                    activePlaybackTransitionId = null;
                    invalidatePrefetch();
                    QueueSnapshot snapshot = queue.clear();
                    publish(QueueEventType.QUEUE_CHANGED, Optional.empty(), Optional.of("Queue cleared"));
                    return snapshot;
                }, commandExecutor)
                .thenCompose(snapshot -> persistCurrentState().thenApply(ignored -> snapshot)));
    }

    /**
     * Publishes the mode's enum name as the event detail. The pending prefetch is left as it is.
     */
    public CompletionStage<QueueSnapshot> setRepeatMode(RepeatMode repeatMode) {
        Objects.requireNonNull(repeatMode, "repeatMode");
        return submit(() -> {
            queue.setRepeatMode(repeatMode);
            QueueSnapshot snapshot = queue.snapshot();
            publish(QueueEventType.REPEAT_MODE_CHANGED, Optional.empty(), Optional.of(repeatMode.name()));
            return persistCurrentState().thenApply(ignored -> snapshot);
        });
    }

    public CompletionStage<QueueSnapshot> setShuffleEnabled(boolean enabled) {
        return submit(() -> {
            queue.setShuffleEnabled(enabled);
            // The upcoming entry changes with the shuffle mode. Drop any pending prefetch and,
            // while shuffling during playback, prepare the newly selected continuation.
            invalidatePrefetch();
            QueueSnapshot snapshot = queue.snapshot();
            publish(QueueEventType.SHUFFLE_MODE_CHANGED, Optional.empty(), Optional.of(Boolean.toString(enabled)));
            // Prefetch starts again only when shuffle is turned on during playback. Turning it off
            // leaves no prefetch until the next successful start.
            if (enabled && activeQueueEntryId != null) {
                prefetchImmediateUpcomingEntry();
            }
            return persistCurrentState().thenApply(ignored -> snapshot);
        });
    }

    /**
     * Reads go through the command chain, so the result reflects every command submitted before
     * this call.
     */
    public CompletionStage<QueueSnapshot> snapshot() {
        return submit(() -> CompletableFuture.completedFuture(queue.snapshot()));
    }

    public CompletionStage<PlaybackHistorySnapshot> playbackHistory() {
        return submit(() -> CompletableFuture.completedFuture(historySnapshot()));
    }

    /**
     * The revision still increases by one on clear, for example from 7 to 8, so the empty snapshot
     * is distinguishable from an older one.
     */
    public CompletionStage<PlaybackHistorySnapshot> clearPlaybackHistory() {
        return submit(() -> {
            playbackHistory.clear();
            historyRevision++;
            PlaybackHistorySnapshot snapshot = historySnapshot();
            publish(QueueEventType.HISTORY_CHANGED, Optional.empty(), Optional.of("Playback history cleared"));
            return persistCurrentState().thenApply(ignored -> snapshot);
        });
    }

    /**
     * Listener registration bypasses the command chain. A listener added during a publish may
     * first be notified at the next publish.
     */
    public void addQueueListener(QueueListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    public void removeQueueListener(QueueListener listener) {
        listeners.remove(Objects.requireNonNull(listener, "listener"));
    }

    /**
     * Only the first call does anything, and later calls complete at once. The work is submitted
     * as internal because closed is already set. Public commands that were queued earlier but have
     * not yet run see closed and fail with QueueClosedException.
     */
    public CompletionStage<Void> shutdown() {
        if (!closed.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        CompletionStage<Void> stage = submitInternal(() -> persistCurrentState()
                .thenRunAsync(() -> {
                    playerService.removePlaybackListener(playbackListener);
                    listeners.clear();
                    playbackHistory.clear();
                }, commandExecutor)
                .thenCompose(ignored -> stateRepository.shutdown()));
        // The executor is shut down whether the final save and repository shutdown succeed or
        // fail.
        stage.whenComplete((ignored, failure) -> commandExecutor.shutdown());
        return stage;
    }

    /**
     * Runs on the player's thread. Only completed, failed and stopped events are acted on, and
     * each is queued behind pending commands instead of touching shared fields directly.
     */
    private void onPlaybackEvent(PlaybackEvent event) {
        if (closed.get()) {
            return;
        }
        if (event.type() == PlaybackEventType.PLAYBACK_COMPLETED) {
            submitInternal(() -> onPlaybackCompleted(event));
        } else if (event.type() == PlaybackEventType.PLAYBACK_FAILED) {
            submitInternal(() -> onPlaybackFailed(event));
        } else if (event.type() == PlaybackEventType.PLAYBACK_STOPPED) {
            submitInternal(() -> onPlaybackStopped(event));
        }
    }

    /**
     * Passes stopWhenExhausted as false: the finished track has already ended, so advancing plays
     * the next entry without stopping anything first.
     */
    private CompletionStage<Void> onPlaybackCompleted(PlaybackEvent event) {
        if (!matchesActiveSession(event)) {
            return CompletableFuture.completedFuture(null);
        }
        // The play path reports a failed start itself, on the command thread, and drops one that
        // a newer command superseded, so nothing is published again here.
        return advanceInternal(Optional.of("Advanced after natural completion"), false)
                .thenApply(ignored -> (Void) null)
                .exceptionally(failure -> null);
    }

    /**
     * Clearing the session id first means any further event for the failed session is ignored. For
     * example, when entry E first fails and the resolver supports retries, the marker becomes E
     * and a retry starts. If that retried session fails too, the marker already equals E, so the
     * failure is published instead.
     */
    private CompletionStage<Void> onPlaybackFailed(PlaybackEvent event) {
        if (!matchesActiveSession(event)) {
            return CompletableFuture.completedFuture(null);
        }
        activePlaybackSessionId = null;
        Optional<QueueEntry> currentEntry = queue.snapshot().currentEntry();
        if (currentEntry.isPresent()
                && trackResolver.supportsAutomaticRetry(currentEntry.get().track())
                && !currentEntry.get().id().equals(automaticallyRetriedEntryId)) {
            automaticallyRetriedEntryId = currentEntry.get().id();
            publish(
                    QueueEventType.CURRENT_ENTRY_CHANGED,
                    currentEntry,
                    Optional.of("Refreshing stream and retrying once…"));
            // Only one automatic retry per entry: the marker is cleared when another entry
            // is started, so a second failure of this entry falls through and stays visible.
            return retryEntryAfterPlaybackFailure(currentEntry.get())
                    .handle((ignored, failure) -> null);
        }
        // Clearing the token also makes any still-running start continuation stale, so it will not
        // report the failure a second time.
        activePlaybackTransitionId = null;
        publish(QueueEventType.PLAYBACK_START_FAILED, currentEntry, event.detail());
        return persistCurrentState();
    }

    /**
     * A stop issued by stop, replaceQueue or clearQueue reaches this point after that command has
     * already nulled the session id, so only stops from elsewhere on this service's session are
     * handled here.
     */
    private CompletionStage<Void> onPlaybackStopped(PlaybackEvent event) {
        if (!matchesActiveSession(event)) {
            return CompletableFuture.completedFuture(null);
        }
        activePlaybackSessionId = null;
        activePlaybackTransitionId = null;
        publish(QueueEventType.CURRENT_ENTRY_CHANGED, queue.snapshot().currentEntry(),
                Optional.of("Queue playback stopped"));
        return persistCurrentState();
    }

    /**
     * Chooses the next entry without stopping the current audio. The one call site passes
     * stopWhenExhausted as false, which ends with QUEUE_FINISHED and a save.
     */
    private CompletionStage<Optional<PlaybackSession>> advanceInternal(Optional<String> detail,
            boolean stopWhenExhausted) {
        Optional<QueueEntry> next = queue.selectNext();
        if (next.isEmpty()) {
            if (stopWhenExhausted) {
                return stopCurrentAudiblePlayback()
                        .thenApplyAsync(ignored -> {
                            activePlaybackSessionId = null;
                            activePlaybackTransitionId = null;
                            publish(QueueEventType.QUEUE_FINISHED, Optional.empty(), Optional.of("No next queue entry"));
                            return Optional.<PlaybackSession>empty();
                        }, commandExecutor)
                        .thenCompose(result -> persistCurrentState().thenApply(ignored -> result));
            }
            activePlaybackSessionId = null;
            activePlaybackTransitionId = null;
            publish(QueueEventType.QUEUE_FINISHED, Optional.empty(), Optional.of("Queue completed"));
            return persistCurrentState().thenApply(ignored -> Optional.empty());
        }
        return playEntryInternal(next.get(), detail).thenApply(Optional::of);
    }

    /**
     * The user-driven counterpart of advanceInternal. It plays through playEntryImmediately, which
     * stops the current audio and clears the retry marker.
     */
    private CompletionStage<Optional<PlaybackSession>> advanceImmediately(Optional<String> detail,
            boolean stopWhenExhausted) {
        Optional<QueueEntry> next = queue.selectNext();
        if (next.isEmpty()) {
            if (!stopWhenExhausted) {
                activePlaybackSessionId = null;
                activePlaybackTransitionId = null;
                publish(QueueEventType.QUEUE_FINISHED, Optional.empty(), Optional.of("Queue completed"));
                return persistCurrentState().thenApply(ignored -> Optional.empty());
            }
            // A fresh transition token marks any in-flight playback start as stale
            // before the current playback is stopped.
            activePlaybackTransitionId = UUID.randomUUID();
            return stopCurrentAudiblePlayback()
                    .thenApplyAsync(ignored -> {
                        activePlaybackSessionId = null;
                        publish(QueueEventType.QUEUE_FINISHED, Optional.empty(), Optional.of("No next queue entry"));
                        return Optional.<PlaybackSession>empty();
                    }, commandExecutor)
                    .thenCompose(result -> persistCurrentState().thenApply(ignored -> result));
        }
        return playEntryImmediately(next.get(), detail).thenApply(Optional::of);
    }

    /**
     * Plays the next entry straight away, using the prefetch when it is fresh. The token is
     * checked once, after play completes. A superseded start throws CancellationException, which
     * handleQueuePlaybackFailure ignores.
     */
    private CompletionStage<PlaybackSession> playEntryInternal(QueueEntry entry, Optional<String> detail) {
        // Queue advancement does not stop audio first; the next track is resolved and played directly.
        automaticallyRetriedEntryId = null;
        activeQueueEntryId = entry.id();
        activePlaybackSessionId = null;
        activePlaybackTransitionId = UUID.randomUUID();
        UUID transitionId = activePlaybackTransitionId;
        publish(QueueEventType.CURRENT_ENTRY_CHANGED, Optional.of(entry), detail);
        return resolveEntryForPlayback(entry)
                .thenCompose(playableTrack -> playerService.play(Objects.requireNonNull(playableTrack, "playableTrack")))
                .thenApplyAsync(session -> {
                    if (!isCurrentTransition(transitionId)) {
                        throw new CancellationException("Queue playback superseded");
                    }
                    activePlaybackSessionId = session.snapshot().sessionId();
                    recordSuccessfulStart(entry, session);
                    return session;
                }, commandExecutor)
                .thenCompose(session -> persistCurrentState().thenApply(ignored -> session))
                .whenComplete((session, failure) -> handleQueuePlaybackFailure(entry, transitionId, failure));
    }

    /**
     * Starting an entry by user action resets the retry marker, so the newly started entry gets
     * its own single retry.
     */
    private CompletionStage<PlaybackSession> playEntryImmediately(QueueEntry entry, Optional<String> detail) {
        automaticallyRetriedEntryId = null;
        return playEntryImmediately(entry, detail, false);
    }

    /**
     * Resolves through resolveAfterPlaybackFailure and bypasses the prefetch cache. It keeps the
     * retry marker set, which limits the entry to one retry.
     */
    private CompletionStage<PlaybackSession> retryEntryAfterPlaybackFailure(QueueEntry entry) {
        return playEntryImmediately(entry, Optional.of("Retrying refreshed stream…"), true);
    }

    /**
     * The stop and the resolution run concurrently and are combined before play. The token is
     * checked twice: before play, so a superseded start never reaches the player, and again after
     * play on the command executor. For example, after two quick skips with tokens A then B, the
     * start holding A is cancelled once its resolution finishes.
     */
    private CompletionStage<PlaybackSession> playEntryImmediately(QueueEntry entry, Optional<String> detail,
            boolean afterPlaybackFailure) {
        // Every call supersedes an older in-flight start. The stale download may
        // finish later, but its continuation is ignored.
        activeQueueEntryId = entry.id();
        activePlaybackSessionId = null;
        UUID transitionId = UUID.randomUUID();
        activePlaybackTransitionId = transitionId;
        publish(QueueEventType.CURRENT_ENTRY_CHANGED, Optional.of(entry), detail);
        CompletionStage<Void> stopStage = stopCurrentAudiblePlayback();
        CompletionStage<MediaTrack> resolveStage = afterPlaybackFailure
                ? trackResolver.resolveAfterPlaybackFailure(entry.track())
                : resolveEntryForPlayback(entry);
        return stopStage
                .thenCombine(resolveStage, (ignored, playableTrack) -> playableTrack)
                .thenCompose(playableTrack -> {
                    if (!isCurrentTransition(transitionId)) {
                        return CompletableFuture.<PlaybackSession>failedFuture(
                                new CancellationException("Queue playback superseded"));
                    }
                    return playerService.play(Objects.requireNonNull(playableTrack, "playableTrack"));
                })
                .thenApplyAsync(session -> {
                    if (!isCurrentTransition(transitionId)) {
                        throw new CancellationException("Queue playback superseded");
                    }
                    activePlaybackSessionId = session.snapshot().sessionId();
                    recordSuccessfulStart(entry, session);
                    return session;
                }, commandExecutor)
                .thenCompose(session -> persistCurrentState().thenApply(ignored -> session))
                .whenComplete((session, failure) -> handleQueuePlaybackFailure(entry, transitionId, failure));
    }

    /**
     * Does nothing on success, on a stale token or on cancellation. A real failure of the current
     * start is reported through an internal command.
     */
    private void handleQueuePlaybackFailure(QueueEntry entry, UUID transitionId, Throwable failure) {
        if (failure == null || !isCurrentTransition(transitionId) || isCancellation(failure)) {
            return;
        }
        submitInternal(() -> {
            // The token is checked again on the command executor, because a newer transition may
            // have started while this report waited in the queue.
            if (!isCurrentTransition(transitionId)) {
                return CompletableFuture.completedFuture(null);
            }
            activePlaybackSessionId = null;
            publish(QueueEventType.PLAYBACK_START_FAILED, Optional.of(entry), Optional.of(messageOf(failure)));
            return persistCurrentState();
        });
    }

    /**
     * A null token never matches, even when no transition is active.
     */
    private boolean isCurrentTransition(UUID transitionId) {
        return transitionId != null && transitionId.equals(activePlaybackTransitionId);
    }

    /**
     * Failures that reach dependent stages are wrapped in CompletionException. One level is
     * unwrapped, so a CancellationException thrown in a thenApplyAsync step is still recognized.
     */
    private static boolean isCancellation(Throwable failure) {
        Throwable root = failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause()
                : failure;
        return root instanceof CancellationException;
    }

    /**
     * Stops any player session that is playing or paused, whoever started it. An idle player
     * yields an already completed stage.
     */
    private CompletionStage<Void> stopCurrentAudiblePlayback() {
        return playerService.currentSession()
                .filter(snapshot -> snapshot.state() == PlaybackState.PLAYING
                        || snapshot.state() == PlaybackState.PAUSED)
                .map(snapshot -> playerService.stop())
                .orElseGet(() -> CompletableFuture.completedFuture(null));
    }

    /**
     * Stops the player only when this service holds a session id. A start still pending has no id
     * yet, so it is not stopped here.
     */
    private CompletionStage<Void> stopActivePlaybackIfNeeded() {
        if (activePlaybackSessionId == null) {
            return CompletableFuture.completedFuture(null);
        }
        return playerService.stop();
    }

    /**
     * New starts go to the front. With a limit of 100 and 100 entries already stored, the 101st
     * start drops the oldest one from the end. The revision then increases, and the next entry is
     * prefetched.
     */
    private void recordSuccessfulStart(QueueEntry entry, PlaybackSession session) {
        playbackHistory.addFirst(new PlaybackHistoryEntry(
                session.snapshot().sessionId(),
                entry.id(),
                entry.track(),
                Instant.now()));
        while (playbackHistory.size() > historyLimit) {
            playbackHistory.removeLast();
        }
        historyRevision++;
        publish(QueueEventType.HISTORY_CHANGED, Optional.of(entry), Optional.of("Playback started"));
        prefetchImmediateUpcomingEntry();
    }

    /**
     * Tries three sources in order: a fresh completed prefetch for this entry (consumed once), an
     * in-flight prefetch for this entry, and finally a new resolution. A stale prefetched track is
     * dropped even when it belongs to another entry.
     */
    private CompletionStage<MediaTrack> resolveEntryForPlayback(QueueEntry entry) {
        PreparedTrack prepared = prefetchedTrack;
        if (prepared != null && prepared.entryId().equals(entry.id()) && prepared.isFresh(Instant.now())) {
            prefetchedTrack = null;
            if (entry.id().equals(prefetchingEntryId)) {
                prefetchingEntryId = null;
                prefetchingTrack = null;
            }
            return CompletableFuture.completedFuture(prepared.track());
        }
        if (prepared != null && !prepared.isFresh(Instant.now())) {
            prefetchedTrack = null;
        }
        if (entry.id().equals(prefetchingEntryId) && prefetchingTrack != null) {
            return prefetchingTrack;
        }
        return trackResolver.resolveForPlayback(entry.track());
    }

    /**
     * Starts, at most, one continuation resolution for the entry that will
     * be selected by the next natural advance. Fresh completed payloads are consumed once.
     */
    private void prefetchImmediateUpcomingEntry() {
        // When no entry follows, any prefetch is dropped. The method also returns early if a fresh
        // result or an in-flight resolution already exists for that entry, so the resolver is not
        // called twice.
        Optional<QueueEntry> upcoming = immediateUpcomingEntry();
        if (upcoming.isEmpty()) {
            invalidatePrefetch();
            return;
        }
        QueueEntry entry = upcoming.get();
        if (prefetchedTrack != null && prefetchedTrack.entryId().equals(entry.id())
                && prefetchedTrack.isFresh(Instant.now())) {
            return;
        }
        if (entry.id().equals(prefetchingEntryId)) {
            return;
        }
        prefetchedTrack = null;
        prefetchingEntryId = entry.id();
        CompletionStage<MediaTrack> resolution = trackResolver.resolveForPlayback(entry.track());
        prefetchingTrack = resolution;
        // The callback moves to the command executor before touching fields. A newer prefetch or
        // an invalidation has changed prefetchingEntryId, and then the result is discarded. A
        // failed or null result leaves no prepared track, so play resolves again.
        resolution.whenComplete((track, failure) -> commandExecutor.execute(() -> {
            if (!entry.id().equals(prefetchingEntryId)) {
                return;
            }
            prefetchingEntryId = null;
            prefetchingTrack = null;
            if (failure == null && track != null && isImmediateUpcomingEntry(entry.id())) {
                prefetchedTrack = new PreparedTrack(entry.id(), track, Instant.now());
            }
        }));
    }

    private boolean isImmediateUpcomingEntry(UUID entryId) {
        return immediateUpcomingEntry()
                .map(QueueEntry::id)
                .filter(entryId::equals)
                .isPresent();
    }

    /**
     * With shuffle on, the queue's preview of the next shuffled pick is used; otherwise the first
     * upcoming entry is used. This mirrors what selectNext is expected to choose.
     */
    private Optional<QueueEntry> immediateUpcomingEntry() {
        return queue.snapshot().shuffleEnabled()
                ? queue.previewNextShuffled()
                : queue.snapshot().upcomingEntries().stream().findFirst();
    }

    private void invalidatePrefetch() {
        prefetchedTrack = null;
        prefetchingEntryId = null;
        prefetchingTrack = null;
    }

    private record PreparedTrack(UUID entryId, MediaTrack track, Instant preparedAt) {
        private boolean isFresh(Instant now) {
            // The boundary is inclusive. A track prepared at time t is still fresh at exactly t
            // plus 30 seconds and stale one instant later.
            return !preparedAt.plus(NEXT_TRACK_PREFETCH_MAX_AGE).isBefore(now);
        }
    }

    /**
     * Both snapshots are taken at call time, before the saves run. The history is saved after the
     * queue, and any failure is logged, so the returned stage always completes normally.
     */
    private CompletionStage<Void> persistCurrentState() {
        QueueSnapshot queueSnapshot = queue.snapshot();
        PlaybackHistorySnapshot historySnapshot = historySnapshot();
        return stateRepository.saveQueueState(queueSnapshot)
                .thenCompose(ignored -> stateRepository.savePlaybackHistory(historySnapshot))
                .exceptionally(failure -> {
                    // Persistence failure must not erase an otherwise successful
                    // in-memory player operation.
                    LOGGER.log(System.Logger.Level.WARNING, "Failed to persist music player state", failure);
                    return null;
                });
    }

    private PlaybackHistorySnapshot historySnapshot() {
        // The copy means later history changes cannot alter a snapshot already handed out.
        return new PlaybackHistorySnapshot(List.copyOf(playbackHistory), historyRevision);
    }

    private boolean matchesActiveSession(PlaybackEvent event) {
        // A null active id means no session belongs to this service, so every event is ignored.
        return activePlaybackSessionId != null && event.session().sessionId().equals(activePlaybackSessionId);
    }

    /**
     * Listeners run synchronously on the calling thread and all receive the same event with a
     * fresh queue snapshot. A RuntimeException from one listener is logged, and the remaining
     * listeners are still notified.
     */
    private void publish(QueueEventType type, Optional<QueueEntry> entry, Optional<String> detail) {
        QueueEvent event = new QueueEvent(type, queue.snapshot(), entry, detail, Instant.now());
        for (QueueListener listener : listeners) {
            try {
                listener.onQueueEvent(event);
            } catch (RuntimeException exception) {
                LOGGER.log(System.Logger.Level.WARNING, "Queue listener failed", exception);
            }
        }
    }

    private <T> CompletionStage<T> submit(Supplier<CompletionStage<T>> command) {
        return submit(command, false);
    }

    /**
     * Accepts a command only while open and links its caller result directly to
     * the queue command queue.
     *
     * <p>
     * The outer command intentionally finishes immediately after creating the
     * caller future. Its internal continuation starts as soon as the external
     * stage completes; callback exceptions are still confined to that caller
     * future instead of escaping through the executor.
     */
    private <T> CompletionStage<T> submitPlaybackTransition(Supplier<CompletionStage<T>> command) {
        // Unlike submit, the tail moves on as soon as the command has been started, not when its
        // stage completes. A slow resolution in one start therefore does not hold back a following
        // skip or stop, and the transition tokens resolve the overlap.
        Objects.requireNonNull(command, "command");
        if (closed.get()) {
            return CompletableFuture.failedFuture(new QueueClosedException());
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        synchronized (commandLock) {
            CompletableFuture<Void> accepted = commandTail
                    .handle((ignored, previousFailure) -> null)
                    .thenRunAsync(() -> {
                        if (closed.get()) {
                            result.completeExceptionally(new QueueClosedException());
                            return;
                        }
                        try {
                            command.get().whenComplete((value, failure) -> {
                                if (failure != null) {
                                    result.completeExceptionally(failure);
                                } else {
                                    result.complete(value);
                                }
                            });
                        } catch (RuntimeException exception) {
                            result.completeExceptionally(exception);
                        }
                    }, commandExecutor);
            // The tail is normalized so that a failure while running the command cannot block
            // later commands.
            commandTail = accepted.handle((ignored, failure) -> null);
        }
        return result;
    }

    private <T> CompletionStage<T> submitInternal(Supplier<CompletionStage<T>> command) {
        return submit(command, true);
    }

    /**
     * thenComposeAsync makes the tail wait for the command's whole returned stage, so the next
     * command sees its effects. closed is checked both when the command is submitted and when it
     * runs. A RuntimeException from the supplier becomes a failed stage.
     */
    private <T> CompletionStage<T> submit(Supplier<CompletionStage<T>> command, boolean allowClosed) {
        Objects.requireNonNull(command, "command");
        if (!allowClosed && closed.get()) {
            return CompletableFuture.failedFuture(new QueueClosedException());
        }
        CompletableFuture<T> result;
        synchronized (commandLock) {
            result = commandTail
                    .handle((ignored, previousFailure) -> null)
                    .thenComposeAsync(ignored -> {
                        if (!allowClosed && closed.get()) {
                            return CompletableFuture.failedFuture(new QueueClosedException());
                        }
                        try {
                            return command.get().toCompletableFuture();
                        } catch (RuntimeException exception) {
                            return CompletableFuture.failedFuture(exception);
                        }
                    }, commandExecutor);
            commandTail = result.handle((ignored, failure) -> null);
        }
        return result;
    }

    /**
     * A single-thread executor on virtual threads whose names are numbered from 0. Running command
     * bodies one at a time depends on it having exactly one thread.
     */
    private static ExecutorService newCommandExecutor() {
        return Executors.newSingleThreadExecutor(Thread.ofVirtual()
                .name("minecraft-music-player-queue-", 0)
                .factory());
    }

    /**
     * A blank or missing message falls back to the class name, so an IOException without a message
     * is reported as "IOException".
     */
    private static String messageOf(Throwable failure) {
        Throwable root = failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause()
                : failure;
        String message = root.getMessage();
        return message != null && !message.isBlank() ? message : root.getClass().getSimpleName();
    }

    private record RestoredState(
            Optional<QueueSnapshot> queueSnapshot,
            PlaybackHistorySnapshot historySnapshot) {
        /**
         * Rejects null parts, so restore never has to handle a missing Optional or history
         * snapshot.
         */
        private RestoredState {
            queueSnapshot = Objects.requireNonNull(queueSnapshot, "queueSnapshot");
            historySnapshot = Objects.requireNonNull(historySnapshot, "historySnapshot");
        }
    }
}
