/*
 * Parses and names the six screen anchors the overlay is placed against, and tells top anchors
 * from bottom anchors; the two middle anchors count as top or bottom like their row.
 */
package com.jaldarel.musicplayermod.client.overlay;

import java.util.Locale;

/** Screen corner or edge the overlay offsets are measured from. */
public enum OverlayAnchor {
    TOP_LEFT,
    TOP_MIDDLE,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_MIDDLE,
    BOTTOM_RIGHT;

    public static OverlayAnchor fromCommand(String value) {
        // Null becomes an empty string, which then fails; input is trimmed and upper-cased in the
        // root locale, so " top-left " and "TOP_LEFT" both resolve once hyphens are mapped to
        // underscores.
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        try {
            return OverlayAnchor.valueOf(normalized.replace('-', '_'));
        } catch (IllegalArgumentException failure) {
            throw new IllegalArgumentException("Unsupported overlay anchor: " + value, failure);
        }
    }

    /**
     * Lower-case form such as "bottom_right", which fromCommand reads back.
     */
    public String commandName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isTop() {
        return this == TOP_LEFT || this == TOP_MIDDLE || this == TOP_RIGHT;
    }

    public boolean isBottom() {
        return this == BOTTOM_LEFT || this == BOTTOM_MIDDLE || this == BOTTOM_RIGHT;
    }
}
