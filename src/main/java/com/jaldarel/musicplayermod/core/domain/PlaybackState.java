/*
 * Lifecycle states whose legal moves PlaybackSession's transition table defines.
 */
package com.jaldarel.musicplayermod.core.domain;

public enum PlaybackState {
    NEW,
    PREPARING,
    READY,
    PLAYING,
    PAUSED,
    STOPPED,
    COMPLETED,
    FAILED
}
