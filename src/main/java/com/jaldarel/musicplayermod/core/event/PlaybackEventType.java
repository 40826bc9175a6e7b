/*
 * Lists the kinds a playback event can carry, from session preparation through playback, position
 * and volume.
 */
package com.jaldarel.musicplayermod.core.event;

/**
 * Enumerates public playback event kinds.
 */
public enum PlaybackEventType {

    SESSION_PREPARING,

    SESSION_READY,

    PLAYBACK_STARTED,

    PLAYBACK_PAUSED,

    PLAYBACK_STOPPED,

    PLAYBACK_COMPLETED,

    PLAYBACK_FAILED,

    POSITION_UPDATED,

    VOLUME_CHANGED
}
