/*
 * Passes currentSession, pause and resume straight through to a PlayerService, so the lifecycle
 * coordinator depends only on these three operations. It keeps no state of its own, and the
 * returned stages complete, or fail, exactly as the service's do.
 */
package com.jaldarel.musicplayermod.client.audio;

import com.jaldarel.musicplayermod.core.application.PlayerService;
import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

/**
 * Adapts the client audio composition root to the lifecycle coordinator's small contract.
 */
public final class PlayerServiceLifecyclePlaybackController implements LifecyclePlaybackController {
    private final PlayerService playerService;

    public PlayerServiceLifecyclePlaybackController(PlayerService playerService) {
        this.playerService = Objects.requireNonNull(playerService, "playerService");
    }

    @Override
    public Optional<PlaybackSessionSnapshot> currentSession() {
        return playerService.currentSession();
    }

    @Override
    public CompletionStage<Void> pause() {
        return playerService.pause();
    }

    @Override
    public CompletionStage<Void> resume() {
        return playerService.resume();
    }
}
