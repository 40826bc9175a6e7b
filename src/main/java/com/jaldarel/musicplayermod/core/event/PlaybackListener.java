package com.jaldarel.musicplayermod.core.event;

/**
 * Listener invoked by the engine for immutable state-changed events.
 */
@FunctionalInterface
public interface PlaybackListener {

    /**
     * The event always has a non-null type, session, detail and timestamp.
     */
    void onPlaybackEvent(PlaybackEvent event);
}
