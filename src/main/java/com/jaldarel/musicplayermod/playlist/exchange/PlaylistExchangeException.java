package com.jaldarel.musicplayermod.playlist.exchange;

/**
 * Unchecked failure of a playlist import or export.
 */
public class PlaylistExchangeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PlaylistExchangeException(String message) {
        super(message);
    }

    public PlaylistExchangeException(String message, Throwable cause) {
        super(message, cause);
    }
}
