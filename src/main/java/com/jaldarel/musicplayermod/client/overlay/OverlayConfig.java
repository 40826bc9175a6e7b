/*
 * Holds the overlay's on/off flags, disc style, anchor and pixel offsets as one immutable value.
 * Every shorter constructor and every with-method ends in the compact constructor, which rejects a
 * null style or anchor and offsets outside plus or minus 10,000.
 */
package com.jaldarel.musicplayermod.client.overlay;

import java.util.Objects;

/** Immutable user-controlled HUD layout state. */
public record OverlayConfig(
        boolean enabled,
        boolean vinylVisible,
        boolean animationsEnabled,
        OverlayVinylStyle vinylStyle,
        OverlayAnchor anchor,
        int offsetX,
        int offsetY
) {
    public static final int MAX_ABSOLUTE_OFFSET = 10_000;

    /**
     * Short form for callers without vinyl settings: vinyl shown, animations on, VANILLA style.
     */
    public OverlayConfig(boolean enabled, OverlayAnchor anchor, int offsetX, int offsetY) {
        this(enabled, true, true, OverlayVinylStyle.VANILLA, anchor, offsetX, offsetY);
    }

    public OverlayConfig(boolean enabled, boolean animationsEnabled, OverlayVinylStyle vinylStyle,
            OverlayAnchor anchor, int offsetX, int offsetY) {
        this(enabled, true, animationsEnabled, vinylStyle, anchor, offsetX, offsetY);
    }

    public OverlayConfig {
        vinylStyle = Objects.requireNonNull(vinylStyle, "vinylStyle");
        anchor = Objects.requireNonNull(anchor, "anchor");
        // Inclusive bound: an offset of 10000 or -10000 is accepted, while 10001 throws
        // IllegalArgumentException.
        if (Math.abs(offsetX) > MAX_ABSOLUTE_OFFSET || Math.abs(offsetY) > MAX_ABSOLUTE_OFFSET) {
            throw new IllegalArgumentException("overlay offsets exceed the supported range");
        }
    }

    /**
     * Default layout: HUD and vinyl on, animations on, VANILLA discs, centered at the top with no
     * offset.
     */
    public static OverlayConfig defaults() {
        return new OverlayConfig(true, true, true, OverlayVinylStyle.VANILLA, OverlayAnchor.TOP_MIDDLE, 0, 0);
    }

    /**
     * Each with-method copies every other component and passes through the compact constructor, so
     * withOffsets(20000, 0) throws instead of storing an out-of-range value.
     */
    public OverlayConfig withAnchor(OverlayAnchor value) {
        return new OverlayConfig(enabled, vinylVisible, animationsEnabled, vinylStyle, value, offsetX, offsetY);
    }

    public OverlayConfig withOffsets(int x, int y) {
        return new OverlayConfig(enabled, vinylVisible, animationsEnabled, vinylStyle, anchor, x, y);
    }

    public OverlayConfig withEnabled(boolean value) {
        return new OverlayConfig(value, vinylVisible, animationsEnabled, vinylStyle, anchor, offsetX, offsetY);
    }

    public OverlayConfig withVinylVisible(boolean value) {
        return new OverlayConfig(enabled, value, animationsEnabled, vinylStyle, anchor, offsetX, offsetY);
    }

    public OverlayConfig withAnimationsEnabled(boolean value) {
        return new OverlayConfig(enabled, vinylVisible, value, vinylStyle, anchor, offsetX, offsetY);
    }

    public OverlayConfig withVinylStyle(OverlayVinylStyle value) {
        return new OverlayConfig(enabled, vinylVisible, animationsEnabled, value, anchor, offsetX, offsetY);
    }
}
