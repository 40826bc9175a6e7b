package com.jaldarel.musicplayermod.core.exception;

/**
 * Raised when an operation is not valid for the active session state.
 */
public final class InvalidPlaybackStateException extends AudioException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is attached.
     */
    public InvalidPlaybackStateException(String message) {
        super(message);
    }
}
