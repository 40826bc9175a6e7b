package com.jaldarel.musicplayermod.playlist.exception;

/**
 * Raised for a queue command submitted after the queue service has been shut down.
 */
public final class QueueClosedException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    public QueueClosedException() {
        super("The playback queue has already been shut down");
    }
}
