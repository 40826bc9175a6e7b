package com.jaldarel.musicplayermod.core.spi;

/**
 * Internal bridge from a backend to the engine state machine.
 */
public interface AudioBackendListener {

    /**
     * Ignores completion and failure, so a backend can hold a listener before a real one is set.
     */
    AudioBackendListener NO_OP = new AudioBackendListener() {
        @Override
        public void onPlaybackCompleted() {
        }

        @Override
        public void onPlaybackFailure(Throwable failure) {
        }
    };

    void onPlaybackCompleted();

    void onPlaybackFailure(Throwable failure);
}
