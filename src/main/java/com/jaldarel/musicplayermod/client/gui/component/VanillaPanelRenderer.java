/*
 * Static helpers that draw bevelled panel rectangles and a thin vertical list scrollbar, and that
 * map a mouse position on that scrollbar back to a first visible row. The drawing code and the
 * click mapping size the thumb with the same formula. Callers should pass both of them the same
 * rail geometry and row counts so the drawn thumb and the chosen row agree.
 */
package com.jaldarel.musicplayermod.client.gui.component;

import net.minecraft.client.gui.GuiGraphics;

public final class VanillaPanelRenderer {
    /**
     * The normal panel fill has alpha 0xA0, so it is translucent; the opaque variant uses the same
     * color with full alpha.
     */
    private static final int PANEL_FILL = 0xA0101010;
    private static final int OPAQUE_PANEL_FILL = 0xFF101010;
    private static final int PANEL_BORDER = 0xFF707070;
    private static final int PANEL_HIGHLIGHT = 0xFFB0B0B0;
    private static final int SCROLL_RAIL = 0xAA000000;
    private static final int SCROLL_THUMB = 0xFFE0E0E0;
    private static final int SCROLL_THUMB_SHADOW = 0xFF777777;

    private VanillaPanelRenderer() {
    }

    public static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        drawPanel(graphics, x, y, width, height, PANEL_FILL);
    }

    public static void drawOpaquePanel(GuiGraphics graphics, int x, int y, int width, int height) {
        drawPanel(graphics, x, y, width, height, OPAQUE_PANEL_FILL);
    }

    private static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height, int fill) {
        graphics.fill(x, y, x + width, y + height, fill);
        // Light top and left edges with dark bottom and right edges give a raised look. The dark
        // edges are drawn last, so they cover the bottom-left and top-right corner pixels.
        graphics.hLine(x, x + width - 1, y, PANEL_HIGHLIGHT);
        graphics.vLine(x, y, y + height - 1, PANEL_HIGHLIGHT);
        graphics.hLine(x, x + width - 1, y + height - 1, PANEL_BORDER);
        graphics.vLine(x + width - 1, y, y + height - 1, PANEL_BORDER);
    }

    /**
     * Draws a vertical scrollbar only when the content exceeds the visible area.
     *
     * @param railX  left edge of the scrollbar column
     * @param railY  top edge of the scrollbar column
     * @param railHeight  vertical extent of the scrollbar column
     * @param firstIndex  first visible row index
     * @param visibleRows number of rows currently rendered
     * @param itemCount   total scrollable rows
     */
    public static void drawListScrollbar(
            GuiGraphics graphics,
            int railX,
            int railY,
            int railHeight,
            int firstIndex,
            int visibleRows,
            int itemCount
    ) {
        // Nothing is drawn when the rail is shorter than 12 pixels, when every row fits, or when
        // visibleRows is not positive. The last check also keeps the division below safe.
        if (railHeight < 12 || itemCount <= visibleRows || visibleRows <= 0) {
            return;
        }

        int railWidth = 4;
        graphics.fill(railX, railY, railX + railWidth, railY + railHeight, SCROLL_RAIL);

        // For example, with railHeight 100, visibleRows 10 and itemCount 40, the thumb is 100 *
        // 0.25 = 25 pixels. It is never smaller than 10 and never taller than the rail.
        int thumbHeight = Math.max(10, Math.round(railHeight * ((float) visibleRows / itemCount)));
        thumbHeight = Math.min(railHeight, thumbHeight);
        int travel = Math.max(0, railHeight - thumbHeight);
        // The floor of 1 keeps the divisor below positive.
        int maxFirstIndex = Math.max(1, itemCount - visibleRows);
        int clampedFirstIndex = Math.max(0, Math.min(firstIndex, maxFirstIndex));
        // Continuing the example, travel is 75 and maxFirstIndex is 30. With firstIndex 15 the
        // ratio is 0.5, and 37.5 rounds to 38, so thumbY = railY + 38.
        int thumbY = railY + Math.round(travel * ((float) clampedFirstIndex / maxFirstIndex));

        graphics.fill(railX, thumbY, railX + railWidth, thumbY + thumbHeight, SCROLL_THUMB_SHADOW);
        graphics.hLine(railX, railX + railWidth - 1, thumbY, SCROLL_THUMB);
        graphics.vLine(railX, thumbY, thumbY + thumbHeight - 1, SCROLL_THUMB);
    }

    /**
     * Converts a click or drag on the scrollbar column into the corresponding first visible row.
     */
    public static int firstIndexFromScrollbarClick(
            int mouseY,
            int railY,
            int railHeight,
            int visibleRows,
            int itemCount
    ) {
        // Degenerate input returns row 0. The rail check here only needs a positive height, while
        // drawing needs at least 12 pixels.
        if (railHeight <= 0 || itemCount <= visibleRows || visibleRows <= 0) {
            return 0;
        }
        int thumbHeight = Math.max(10, Math.round(railHeight * ((float) visibleRows / itemCount)));
        thumbHeight = Math.min(railHeight, thumbHeight);
        // A travel of at least 1 avoids dividing by zero when the thumb fills the whole rail.
        int travel = Math.max(1, railHeight - thumbHeight);
        // The thumb is centered on the cursor and then clamped to the rail. In the same example,
        // mouseY 50 gives 50 - 12 = 38 and a ratio of 38 / 75, so the result is round(0.507 * 30)
        // = 15.
        int desiredThumbY = Math.max(railY, Math.min(mouseY - thumbHeight / 2, railY + travel));
        float ratio = (float) (desiredThumbY - railY) / travel;
        int maxFirstIndex = Math.max(0, itemCount - visibleRows);
        // The ratio stays between 0 and 1, so the result always falls between 0 and itemCount -
        // visibleRows.
        return Math.round(ratio * maxFirstIndex);
    }
}
