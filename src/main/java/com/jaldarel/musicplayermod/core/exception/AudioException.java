/*
 * Unchecked exception type for audio engine failures, created with a message and optionally with
 * its cause.
 */
package com.jaldarel.musicplayermod.core.exception;

/**
 * Root of the audio engine's unchecked failures.
 */
public class AudioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AudioException(String message) {
        super(message);
    }

    public AudioException(String message, Throwable cause) {
        super(message, cause);
    }
}
