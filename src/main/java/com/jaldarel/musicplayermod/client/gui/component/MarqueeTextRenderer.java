/*
 * Draws a single line of text at a given position: plainly when it fits the available width,
 * otherwise as a looping scroll clipped to that width. The scroll offset is computed only from the
 * millisecond time the caller passes in, so no state is kept between calls. The private
 * constructor prevents instances.
 */
package com.jaldarel.musicplayermod.client.gui.component;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Clipped continuous-loop text renderer for overflowing interface labels. */
public final class MarqueeTextRenderer {

    /**
     * Blank pixels between the end of one copy of the text and the start of the next.
     */
    private static final int GAP_PIXELS = 24;
    /**
     * Scroll speed: 0.035 px per millisecond is 35 px per second.
     */
    private static final double PIXELS_PER_MILLISECOND = 0.035;

    private MarqueeTextRenderer() {
    }

    /** Draws text directly when it fits, or scrolls it continuously when it overflows. */
    public static void draw(
            GuiGraphics graphics,
            Font font,
            String value,
            int x,
            int y,
            int availableWidth,
            int color,
            long nowMillis
    ) {
        draw(graphics, font, value, x, y, availableWidth, color, nowMillis, false);
    }

    /** Draws text directly when it fits, or scrolls it with optional vanilla text shadows. */
    public static void draw(
            GuiGraphics graphics,
            Font font,
            String value,
            int x,
            int y,
            int availableWidth,
            int color,
            long nowMillis,
            boolean shadowed
    ) {
        Objects.requireNonNull(graphics, "graphics");
        Objects.requireNonNull(font, "font");
        String text = Objects.requireNonNull(value, "value");
        // Nothing is drawn for a non-positive width or empty text.
        if (availableWidth <= 0 || text.isEmpty()) {
            return;
        }

        int textWidth = font.width(text);
        if (textWidth <= availableWidth) {
            graphics.drawString(font, text, x, y, color, shadowed);
            return;
        }

        int period = textWidth + GAP_PIXELS;
        // Example: text 100 px wide gives a period of 124. At nowMillis 10000, 350 % 124 = 102, so
        // the first copy starts 102 px left of x and the second at x + 22.
        int offset = (int) ((nowMillis * PIXELS_PER_MILLISECOND) % period);
        // The clip allows one pixel above and below the line height. It must be released by the
        // disableScissor call below.
        graphics.enableScissor(x, y - 1, x + availableWidth, y + font.lineHeight + 1);
        graphics.drawString(font, text, x - offset, y, color, shadowed);
        // The second copy follows one period behind the first and fills the gap as the first
        // slides out. Two copies are enough, because the period is always wider than the available
        // width here.
        graphics.drawString(font, text, x - offset + period, y, color, shadowed);
        graphics.disableScissor();
    }
}
