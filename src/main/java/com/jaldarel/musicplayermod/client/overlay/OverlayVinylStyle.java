/*
 * Lists three disc looks with display names, steps through them in a fixed cycle, and parses
 * stored names leniently.
 */
package com.jaldarel.musicplayermod.client.overlay;

import java.util.Locale;

public enum OverlayVinylStyle {
    CUSTOM("Custom Vinyl"),
    VANILLA("Vanilla Records"),
    THUMBNAIL("Thumbnail");

    private final String displayName;

    OverlayVinylStyle(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public OverlayVinylStyle next() {
        // Cycle order is CUSTOM, VANILLA, THUMBNAIL, then back to CUSTOM, so three next() calls
        // return the starting style.
        return switch (this) {
            case CUSTOM -> VANILLA;
            case VANILLA -> THUMBNAIL;
            case THUMBNAIL -> CUSTOM;
        };
    }

    public static OverlayVinylStyle fromConfig(String raw, OverlayVinylStyle fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            // Case and surrounding spaces are ignored, so " thumbnail " parses; an unknown name
            // returns the fallback.
            return OverlayVinylStyle.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
