/*
 * Asynchronous contract for saving and loading the queue snapshot and the playback history;
 * loadPlaybackHistory takes an entry limit, which the in-memory implementation requires to be
 * positive.
 */
package com.jaldarel.musicplayermod.playlist.spi;

import com.jaldarel.musicplayermod.playlist.domain.PlaybackHistorySnapshot;
import com.jaldarel.musicplayermod.playlist.domain.QueueSnapshot;

import java.util.Optional;
import java.util.concurrent.CompletionStage;

public interface QueueStateRepository {

    CompletionStage<Optional<QueueSnapshot>> loadQueueState();

    CompletionStage<Void> saveQueueState(QueueSnapshot snapshot);

    CompletionStage<PlaybackHistorySnapshot> loadPlaybackHistory(int limit);

    CompletionStage<Void> savePlaybackHistory(PlaybackHistorySnapshot snapshot);

    /**
     * Releases the resources held by this repository.
     */
    CompletionStage<Void> shutdown();
}
