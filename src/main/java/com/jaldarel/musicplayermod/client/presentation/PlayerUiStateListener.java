package com.jaldarel.musicplayermod.client.presentation;

/**
 * Observer notified after a client presentation snapshot changes.
 */
@FunctionalInterface
public interface PlayerUiStateListener {
    /**
     * Applies one immutable presentation snapshot.
     */
    void onStateChanged(PlayerUiState state);
}
