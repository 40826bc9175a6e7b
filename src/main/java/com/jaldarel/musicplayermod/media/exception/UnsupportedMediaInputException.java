package com.jaldarel.musicplayermod.media.exception;

/**
 * A provider was asked to process a syntactically or semantically unsupported URI.
 */
public final class UnsupportedMediaInputException extends MediaProviderException {
    /**
     * Exceptions are Serializable through Throwable, and a fixed id keeps the serialized form
     * stable.
     */
    private static final long serialVersionUID = 1L;

    public UnsupportedMediaInputException(String message) {
        super(message);
    }
}
