/*
 * Computes where to draw an image scaled to fit a square slot without cropping. For a 64 slot and
 * a 1920x1080 source, the scale is 64/1920, the draw size is 64x36 and the offset is (0, 14). The
 * max(1, …) guards keep very thin images at least one pixel wide.
 */
package com.jaldarel.musicplayermod.client.thumbnail;

/** Aspect-preserving fit that places the whole image centered in a square slot. */
public record ThumbnailAspectFit(int drawWidth, int drawHeight, int offsetX, int offsetY, float scale) {
    public static ThumbnailAspectFit contain(int slotSize, int sourceWidth, int sourceHeight) {
        if (slotSize < 1) {
            throw new IllegalArgumentException("slotSize must be positive");
        }
        if (sourceWidth < 1 || sourceHeight < 1) {
            throw new IllegalArgumentException("source dimensions must be positive");
        }
        float scale = Math.min((float) slotSize / sourceWidth, (float) slotSize / sourceHeight);
        int drawWidth = Math.max(1, Math.round(sourceWidth * scale));
        int drawHeight = Math.max(1, Math.round(sourceHeight * scale));
        return new ThumbnailAspectFit(drawWidth, drawHeight,
                Math.max(0, (slotSize - drawWidth) / 2),
                Math.max(0, (slotSize - drawHeight) / 2), scale);
    }
}
