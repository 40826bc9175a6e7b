/*
 * Lists five states the vinyl disc animation can be in.
 */
package com.jaldarel.musicplayermod.client.overlay;

public enum VinylAnimationState {
    HIDDEN,
    PREPARING,
    PLAYING,
    PAUSED,
    STOPPING
}
