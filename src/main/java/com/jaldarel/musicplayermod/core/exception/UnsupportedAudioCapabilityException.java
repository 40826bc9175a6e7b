package com.jaldarel.musicplayermod.core.exception;

/**
 * Raised when a requested operation is known but unsupported by this backend.
 */
public final class UnsupportedAudioCapabilityException extends AudioException {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike AudioBackendException, the operation is known but not offered here.
     */
    public UnsupportedAudioCapabilityException(String message) {
        super(message);
    }
}
