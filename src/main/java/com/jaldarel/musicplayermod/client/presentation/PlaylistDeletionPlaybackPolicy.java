package com.jaldarel.musicplayermod.client.presentation;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Decides whether a playlist deletion must interrupt an active
 * playlist-scoped playback session.
 */
public final class PlaylistDeletionPlaybackPolicy {
    private PlaylistDeletionPlaybackPolicy() {
    }

    /**
     * Returns whether a snapshot identifies the deleted playlist as the owner of
     * the active scoped playback session.
     */
    public static boolean shouldStopPlayback(
            UUID deletedPlaylistId,
            Optional<UUID> activePlaylistOwnerId,
            boolean activeScopedSession
    ) {
        // Both arguments are null-checked even when no scoped session is active.
        Objects.requireNonNull(deletedPlaylistId, "deletedPlaylistId");
        Objects.requireNonNull(
                activePlaylistOwnerId,
                "activePlaylistOwnerId");
        // Playback stops only while a scoped session is active and its owner equals the deleted
        // id. An empty owner always gives false.
        return activeScopedSession
                && activePlaylistOwnerId.filter(deletedPlaylistId::equals).isPresent();
    }
}
