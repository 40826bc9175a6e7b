package com.jaldarel.musicplayermod.media.exception;

/**
 * A media provider or the discovery service could not complete a request.
 */
public class MediaProviderException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MediaProviderException(String message) {
        super(message);
    }

    public MediaProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
