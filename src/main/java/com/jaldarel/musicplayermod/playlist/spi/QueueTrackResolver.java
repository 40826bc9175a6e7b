/*
 * Turns a queued track into the track to play, asynchronously. By default a playback failure is
 * resolved again the same way and automatic retry is reported as unsupported; identity hands back
 * the given track unchanged.
 */
package com.jaldarel.musicplayermod.playlist.spi;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface QueueTrackResolver {

    CompletionStage<MediaTrack> resolveForPlayback(MediaTrack track);

    default CompletionStage<MediaTrack> resolveAfterPlaybackFailure(MediaTrack queuedTrack) {
        return resolveForPlayback(queuedTrack);
    }

    default boolean supportsAutomaticRetry(MediaTrack queuedTrack) {
        return false;
    }

    static QueueTrackResolver identity() {
        // A null track throws from the lambda itself instead of yielding a failed stage.
        return track -> CompletableFuture.completedFuture(Objects.requireNonNull(track, "track"));
    }
}
