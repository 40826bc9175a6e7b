/*
 * Holds the current queue snapshot and the playback history in two atomic references, each
 * replaced whole on save, and answers every call with an already completed future. Before any
 * save, loading the queue yields an empty Optional and loading history yields an empty list at
 * revision 0; shutdown restores exactly that starting state.
 */
package com.jaldarel.musicplayermod.playlist.infrastructure.memory;

import com.jaldarel.musicplayermod.playlist.domain.PlaybackHistorySnapshot;
import com.jaldarel.musicplayermod.playlist.domain.QueueSnapshot;
import com.jaldarel.musicplayermod.playlist.spi.QueueStateRepository;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;

public final class InMemoryQueueStateRepository implements QueueStateRepository {

    private final AtomicReference<QueueSnapshot> queueSnapshot = new AtomicReference<>();
    private final AtomicReference<PlaybackHistorySnapshot> historySnapshot = new AtomicReference<>(new PlaybackHistorySnapshot(List.of(), 0L));

    @Override
    public CompletionStage<Optional<QueueSnapshot>> loadQueueState() {
        return CompletableFuture.completedFuture(Optional.ofNullable(queueSnapshot.get()));
    }

    @Override
    public CompletionStage<Void> saveQueueState(QueueSnapshot snapshot) {
        queueSnapshot.set(Objects.requireNonNull(snapshot, "snapshot"));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<PlaybackHistorySnapshot> loadPlaybackHistory(int limit) {
        if (limit <= 0) {
            // A non-positive limit is reported through a failed future rather than a thrown
            // exception, so callers see it only when they consume the stage.
            return CompletableFuture.failedFuture(new IllegalArgumentException("limit must be positive"));
        }
        PlaybackHistorySnapshot snapshot = historySnapshot.get();
        // Clamping to the list size keeps subList in range: with 5 stored entries a limit of 3
        // returns the first 3 and a limit of 10 returns all 5, keeping the stored revision either
        // way.
        int upperBound = Math.min(limit, snapshot.entries().size());
        return CompletableFuture.completedFuture(new PlaybackHistorySnapshot(snapshot.entries().subList(0, upperBound), snapshot.revision()));
    }

    @Override
    public CompletionStage<Void> savePlaybackHistory(PlaybackHistorySnapshot snapshot) {
        historySnapshot.set(Objects.requireNonNull(snapshot, "snapshot"));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<Void> shutdown() {
        queueSnapshot.set(null);
        historySnapshot.set(new PlaybackHistorySnapshot(List.of(), 0L));
        return CompletableFuture.completedFuture(null);
    }
}
