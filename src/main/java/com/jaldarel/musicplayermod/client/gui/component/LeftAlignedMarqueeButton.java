/*
 * Draws a clickable row whose background, border and text colors follow its enabled and
 * hover/focus state, with optional fixed text pinned to the left and right edges and a middle
 * label that scrolls when it is too wide. The three constructors chain down to the nine-argument
 * one, which gives Button an empty message and keeps the strings itself. Each frame, renderWidget
 * picks a palette, paints the box, places the prefix and suffix, and hands the leftover width to
 * MarqueeTextRenderer. It also passes the current wall-clock time, so the scroll position is
 * computed from time instead of being stored.
 */
package com.jaldarel.musicplayermod.client.gui.component;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Vanilla-style button that places a padded static prefix before a marquee-rendered label. */
public final class LeftAlignedMarqueeButton extends Button {

    /**
     * Pixel inset between the button edges and the text on each side; it is subtracted twice when
     * sizing the scrolling area.
     */
    private static final int TEXT_PADDING = 4;
    private static final int ACTIVE_TEXT_COLOR = 0xffffffff;
    private static final int DISABLED_TEXT_COLOR = 0xff777777;
    private static final int NORMAL_TOP = 0xff353535;
    private static final int NORMAL_BOTTOM = 0xff202020;
    private static final int NORMAL_BORDER = 0xff080808;
    private static final int NORMAL_HIGHLIGHT = 0xff747474;
    private static final int HOVER_TOP = 0xff4d564f;
    private static final int HOVER_BOTTOM = 0xff2d3b30;
    private static final int HOVER_BORDER = 0xff9fc7a5;
    private static final int HOVER_HIGHLIGHT = 0xffb7dabd;
    private static final int DISABLED_TOP = 0xff202020;
    private static final int DISABLED_BOTTOM = 0xff171717;
    private static final int DISABLED_BORDER = 0xff292929;
    private static final int DISABLED_HIGHLIGHT = 0xff303030;

    /**
     * All three strings are non-null after construction. An empty prefix or suffix is not drawn,
     * but it is still measured, which gives it zero width.
     */
    private final String staticPrefix;
    private final String scrollingLabel;
    private final String staticSuffix;

    /** Creates a row button aligned to the left edge of the button bounds. */
    public LeftAlignedMarqueeButton(
            int x,
            int y,
            int width,
            int height,
            String label,
            Component tooltip,
            OnPress onPress
    ) {
        // With an empty prefix and suffix, the whole width minus the padding goes to the scrolling
        // label.
        this(x, y, width, height, "", label, "", tooltip, onPress);
    }

    /** Creates a row button with a fixed prefix and marquee-rendered label. */
    public LeftAlignedMarqueeButton(
            int x,
            int y,
            int width,
            int height,
            String staticPrefix,
            String scrollingLabel,
            Component tooltip,
            OnPress onPress
    ) {
        this(x, y, width, height, staticPrefix, scrollingLabel, "", tooltip, onPress);
    }

    /** Creates a row button with fixed text before and after a marquee-rendered label. */
    public LeftAlignedMarqueeButton(
            int x,
            int y,
            int width,
            int height,
            String staticPrefix,
            String scrollingLabel,
            String staticSuffix,
            Component tooltip,
            OnPress onPress
    ) {
        // The superclass message is empty because this class draws its own text. onPress is
        // null-checked here, so a missing handler fails at construction.
        super(x, y, width, height, Component.empty(), Objects.requireNonNull(onPress, "onPress"), DEFAULT_NARRATION);
        this.staticPrefix = Objects.requireNonNull(staticPrefix, "staticPrefix");
        this.scrollingLabel = Objects.requireNonNull(scrollingLabel, "scrollingLabel");
        this.staticSuffix = Objects.requireNonNull(staticSuffix, "staticSuffix");
        Objects.requireNonNull(tooltip, "tooltip");
        // An empty or whitespace-only tooltip leaves no tooltip set, rather than showing an empty
        // box.
        if (!tooltip.getString().isBlank()) {
            setTooltip(Tooltip.create(tooltip));
        }
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = getX();
        int top = getY();
        int right = left + width;
        int bottom = top + height;
        RowPalette palette = rowPalette();

        // Order matters: the gradient is filled first, then the border is drawn over its edges,
        // then a one-pixel highlight line goes just inside the top border.
        graphics.fillGradient(left, top, right, bottom, palette.top(), palette.bottom());
        drawBorder(graphics, left, top, right, bottom, palette.border());
        graphics.fill(left + 1, top + 1, right - 1, top + 2, palette.highlight());

        Font font = Minecraft.getInstance().font;
        // Centers the text vertically. The max keeps it from starting above the top edge when the
        // button is shorter than a line. Example: height 20 and lineHeight 9 give an offset of 5.
        int textY = top + Math.max(0, (height - font.lineHeight) / 2);
        int textColor = active ? ACTIVE_TEXT_COLOR : DISABLED_TEXT_COLOR;
        int textX = left + TEXT_PADDING;
        if (!staticPrefix.isEmpty()) {
            graphics.drawString(font, staticPrefix, textX, textY, textColor);
        }
        int prefixWidth = font.width(staticPrefix);
        int suffixWidth = font.width(staticSuffix);
        int titleX = textX + prefixWidth;
        // The label gets whatever width the padding, prefix and suffix leave. Example: width 120,
        // a 20 px prefix and a 16 px suffix give 120 - 8 - 20 - 16 = 76. The clamp to 1 keeps the
        // width positive when the fixed text fills the button; the label then scrolls inside a
        // one-pixel clip.
        int titleWidth = Math.max(1, getWidth() - TEXT_PADDING * 2 - prefixWidth - suffixWidth);
        if (!staticSuffix.isEmpty()) {
            // The suffix is right-aligned, so its right edge sits TEXT_PADDING pixels inside the
            // button's right edge.
            graphics.drawString(
                    font,
                    staticSuffix,
                    getX() + getWidth() - TEXT_PADDING - suffixWidth,
                    textY,
                    textColor
            );
        }
        // The label starts right after the prefix. The current time decides how far an overflowing
        // label has scrolled.
        MarqueeTextRenderer.draw(
                graphics,
                font,
                scrollingLabel,
                titleX,
                textY,
                titleWidth,
                textColor,
                System.currentTimeMillis()
        );
    }

    /**
     * Being disabled takes precedence over hover or focus, so an inactive row always uses the dim
     * palette.
     */
    private RowPalette rowPalette() {
        if (!active) {
            return new RowPalette(DISABLED_TOP, DISABLED_BOTTOM, DISABLED_BORDER, DISABLED_HIGHLIGHT);
        }
        if (isHoveredOrFocused()) {
            return new RowPalette(HOVER_TOP, HOVER_BOTTOM, HOVER_BORDER, HOVER_HIGHLIGHT);
        }
        return new RowPalette(NORMAL_TOP, NORMAL_BOTTOM, NORMAL_BORDER, NORMAL_HIGHLIGHT);
    }

    /**
     * Draws a one-pixel outline along the inside of the exclusive right and bottom bounds; right -
     * 1 and bottom - 1 are the last pixel columns and rows inside.
     */
    private static void drawBorder(
            GuiGraphics graphics,
            int left,
            int top,
            int right,
            int bottom,
            int color
    ) {
        graphics.hLine(left, right - 1, top, color);
        graphics.hLine(left, right - 1, bottom - 1, color);
        graphics.vLine(left, top, bottom - 1, color);
        graphics.vLine(right - 1, top, bottom - 1, color);
    }

    /**
     * Groups the four ARGB colors used for one visual state of the row.
     */
    private record RowPalette(int top, int bottom, int border, int highlight) {
    }
}
