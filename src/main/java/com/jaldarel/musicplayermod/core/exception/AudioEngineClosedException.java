package com.jaldarel.musicplayermod.core.exception;

/**
 * Raised after the engine has been shut down.
 */
public final class AudioEngineClosedException extends AudioException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is fixed and no cause is attached.
     */
    public AudioEngineClosedException() {
        super("The audio engine has already been shut down");
    }
}
