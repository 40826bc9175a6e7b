package com.jaldarel.musicplayermod.playlist.event;

/**
 * Listener invoked by QueuePlaybackService for every queue event.
 */
@FunctionalInterface
public interface QueueListener {

    void onQueueEvent(QueueEvent event);
}
