/*
 * Two causes for an automatic pause: loss of window focus or a paused game.
 */
package com.jaldarel.musicplayermod.client.audio;

public enum AutoPauseReason {
    FOCUS_LOSS,
    GAME_PAUSE
}
