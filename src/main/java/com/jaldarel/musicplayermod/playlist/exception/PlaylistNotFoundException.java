package com.jaldarel.musicplayermod.playlist.exception;

import java.util.UUID;

/**
 * Raised when a playlist update names an id that no stored playlist has.
 */
public final class PlaylistNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PlaylistNotFoundException(UUID playlistId) {
        super("Playlist does not exist: " + playlistId);
    }
}
