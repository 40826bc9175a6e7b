package com.jaldarel.musicplayermod.client.audio;

import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;

import java.util.Optional;
import java.util.concurrent.CompletionStage;

/**
 * Small client-side view used to apply lifecycle policy without coupling to application internals.
 */
public interface LifecyclePlaybackController {
    /**
     * Empty when nothing is loaded; the coordinator then drops any auto-pause it holds.
     */
    Optional<PlaybackSessionSnapshot> currentSession();

    CompletionStage<Void> pause();

    CompletionStage<Void> resume();
}
