package com.jaldarel.musicplayermod.core.exception;

/**
 * Raised when a backend implementation cannot satisfy an operation.
 */
public final class AudioBackendException extends AudioException {

    private static final long serialVersionUID = 1L;

    public AudioBackendException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for diagnostics.
     */
    public AudioBackendException(String message, Throwable cause) {
        super(message, cause);
    }
}
