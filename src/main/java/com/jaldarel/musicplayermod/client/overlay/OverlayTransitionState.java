package com.jaldarel.musicplayermod.client.overlay;

/** Global overlay lifecycle state. */
public enum OverlayTransitionState {
    /**
     * Constants carry no data. Reordering them changes ordinal() and compareTo results.
     */
    ENTERING,
    VISIBLE,
    EXITING
}
