/*
 * Lists the four screen corners for the Mini Player and converts them to and from command text.
 * fromCommand accepts any case and hyphens, and commandName returns the lower-case name, which
 * fromCommand reads back.
 */
package com.jaldarel.musicplayermod.client.miniplayer;

import java.util.Locale;

/** Screen corner the Mini Player panel is placed in. */
public enum MiniPlayerAnchor {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    public static MiniPlayerAnchor fromCommand(String value) {
        // Null becomes an empty string, which valueOf rejects, so null fails like any unknown
        // word; "Bottom-Right" becomes BOTTOM_RIGHT.
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        try {
            return MiniPlayerAnchor.valueOf(normalized.replace('-', '_'));
        } catch (IllegalArgumentException failure) {
            // The cause is kept, but the message shows the caller's raw text rather than the
            // normalized form.
            throw new IllegalArgumentException("Unsupported mini player anchor: " + value, failure);
        }
    }

    public String commandName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Cycles through the corners and wraps around.
     */
    public MiniPlayerAnchor next() {
        return switch (this) {
            case TOP_LEFT -> TOP_RIGHT;
            case TOP_RIGHT -> BOTTOM_LEFT;
            case BOTTOM_LEFT -> BOTTOM_RIGHT;
            case BOTTOM_RIGHT -> TOP_LEFT;
        };
    }
}
