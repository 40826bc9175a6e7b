package com.jaldarel.musicplayermod.playlist.event;

/**
 * Kinds of queue and playback-history changes carried in QueueEvent.type().
 */
public enum QueueEventType {
    QUEUE_CHANGED,
    CURRENT_ENTRY_CHANGED,
    REPEAT_MODE_CHANGED,
    SHUFFLE_MODE_CHANGED,
    HISTORY_CHANGED,
    QUEUE_FINISHED,
    PLAYBACK_START_FAILED,
    PERSISTENCE_RESTORED
}
