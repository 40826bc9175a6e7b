/*
 * A Minecraft button widget that paints its own flat-shaded background and a small icon built from
 * filled rectangles, with an optional centered text label after it. Each frame, renderWidget picks
 * a background palette from the active, toggled and hover/focus state. It then draws the icon in a
 * per-icon tint, which is brightened on hover and grey when the button is inactive. The icon and
 * the toggled flag can be changed between frames, for example to swap play for pause or to mark a
 * mode as on. The icon-only layout is fixed when the button is built.
 */
package com.jaldarel.musicplayermod.client.gui.component;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class VanillaIconButton extends Button {
    /**
     * Colors are packed ARGB with alpha in the top byte; brighten keeps that byte as it is and
     * only raises the low three bytes.
     */
    private static final int WHITE_ICON_COLOR = 0xFFFFFFFF;
    private static final int DISABLED_ICON_COLOR = 0xFF777777;
    private static final int PLAY_ICON_COLOR = 0xFF8CEB8C;
    private static final int PAUSE_ICON_COLOR = 0xFFFFD070;
    private static final int STOP_ICON_COLOR = 0xFFFF8080;
    private static final int FOLDER_ICON_COLOR = 0xFFFFD070;
    private static final int REFRESH_ICON_COLOR = 0xFF8ED9FF;
    private static final int ADD_ICON_COLOR = 0xFF8CEB8C;
    private static final int REMOVE_ICON_COLOR = 0xFFFF8080;
    private static final int LIST_ICON_COLOR = 0xFFB9A7FF;
    private static final int CLOSE_ICON_COLOR = 0xFFFF8080;
    private static final int REPEAT_ICON_COLOR = 0xFFB9A7FF;
    private static final int SHUFFLE_ICON_COLOR = 0xFF8ED9FF;
    private static final int SETTINGS_ICON_COLOR = 0xFFB9A7FF;
    private static final int MORE_ICON_COLOR = 0xFFE0E0E0;
    private static final int EDIT_ICON_COLOR = 0xFF8ED9FF;
    /**
     * The checkbox colors reuse other constants, so an unchecked box draws white and a checked box
     * uses the same green as ADD.
     */
    private static final int CHECKBOX_ICON_COLOR = WHITE_ICON_COLOR;
    private static final int CHECKBOX_SELECTED_ICON_COLOR = ADD_ICON_COLOR;
    private static final int ENABLED_TEXT_COLOR = 0xFFF4F8FC;
    private static final int DISABLED_TEXT_COLOR = 0xFF718091;
    /**
     * There are four palette groups: normal, hover, toggled and disabled. Each group has a
     * gradient top and bottom color, a one-pixel border and a one-pixel highlight row just inside
     * the top edge.
     */
    private static final int NORMAL_TOP = 0xFF383838;
    private static final int NORMAL_BOTTOM = 0xFF202020;
    private static final int NORMAL_BORDER = 0xFF050505;
    private static final int NORMAL_HIGHLIGHT = 0xFF6C6C6C;
    private static final int HOVER_TOP = 0xFF4D564F;
    private static final int HOVER_BOTTOM = 0xFF2C3A2F;
    private static final int HOVER_BORDER = 0xFF9FC7A5;
    private static final int HOVER_HIGHLIGHT = 0xFFB7DABD;
    private static final int TOGGLED_TOP = 0xFF45546B;
    private static final int TOGGLED_BOTTOM = 0xFF2B3546;
    private static final int TOGGLED_BORDER = 0xFFBEE6FF;
    private static final int TOGGLED_HIGHLIGHT = 0xFFE0F3FF;
    private static final int DISABLED_TOP = 0xFF18212A;
    private static final int DISABLED_BOTTOM = 0xFF12191F;
    private static final int DISABLED_BORDER = 0xFF2B3944;
    private static final int DISABLED_HIGHLIGHT = 0xFF1C2832;

    /**
     * This field is not final so setIcon can replace the glyph without rebuilding the widget.
     */
    private Icon icon;
    /**
     * When true, the icon is centered and no label is drawn, even if the message is not blank.
     */
    private final boolean iconOnly;
    /**
     * The toggled flag only changes the background palette here; it does not affect how presses
     * are handled.
     */
    private boolean toggled;

    /**
     * The public constructor always builds the labeled layout, with the icon at a fixed left inset
     * and the message centered in the remaining width.
     */
    public VanillaIconButton(
            int x,
            int y,
            int width,
            int height,
            Icon icon,
            Component message,
            Component tooltip,
            OnPress onPress
    ) {
        this(x, y, width, height, icon, message, tooltip, onPress, false);
    }

    public static VanillaIconButton iconOnly(
            int x,
            int y,
            int size,
            Icon icon,
            Component tooltip,
            OnPress onPress
    ) {
        // The message is empty, so an icon-only button depends on its tooltip to describe it.
        return new VanillaIconButton(x, y, size, size, icon, Component.empty(), tooltip, onPress, true);
    }

    private VanillaIconButton(
            int x,
            int y,
            int width,
            int height,
            Icon icon,
            Component message,
            Component tooltip,
            OnPress onPress,
            boolean iconOnly
    ) {
        // Objects.requireNonNull throws NullPointerException with the argument name, and it runs
        // before the superclass stores anything.
        super(x, y, width, height, Objects.requireNonNull(message, "message"), Objects.requireNonNull(onPress, "onPress"), DEFAULT_NARRATION);
        this.icon = Objects.requireNonNull(icon, "icon");
        this.iconOnly = iconOnly;
        // The tooltip must be non-null even when it is not shown. A blank tooltip, such as
        // Component.empty(), installs no Tooltip at all.
        Objects.requireNonNull(tooltip, "tooltip");
        if (!tooltip.getString().isBlank()) {
            setTooltip(Tooltip.create(tooltip));
        }
    }

    /**
     * Passing null to setTooltip removes any tooltip set by the constructor.
     */
    public void clearTooltip() {
        setTooltip(null);
    }

    public void setIcon(Icon icon) {
        this.icon = Objects.requireNonNull(icon, "icon");
    }

    public Icon icon() {
        return icon;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    public boolean isToggled() {
        return toggled;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Disabled wins over toggled, and toggled wins over hover, so a toggled button keeps its
        // toggled colors while the mouse is over it.
        ButtonPalette palette = paletteForState();
        int left = getX();
        int top = getY();
        int right = left + width;
        int bottom = top + height;
        graphics.fillGradient(left, top, right, bottom, palette.top(), palette.bottom());
        drawBorder(graphics, left, top, right, bottom, palette.border());
        // The highlight is one pixel tall and sits one pixel inside the border on the top, left
        // and right sides.
        graphics.fill(left + 1, top + 1, right - 1, top + 2, palette.highlight());

        // Inactive buttons ignore the icon's own tint and use one grey, and they are never
        // brightened.
        int color = active ? iconColor(icon) : DISABLED_ICON_COLOR;
        if (isHoveredOrFocused() && active) {
            color = brighten(color);
        }
        // The 4 is half of the roughly 8-pixel glyph. For an icon-only button 20 wide at left 0,
        // iconX = 0 + 10 - 4 = 6, which matches the fixed 6-pixel inset of the labeled layout.
        int iconX = iconOnly ? left + width / 2 - 4 : left + 6;
        int iconY = top + height / 2 - 4;
        drawIcon(graphics, icon, iconX, iconY, color);

        if (!iconOnly && !getMessage().getString().isBlank()) {
            Font font = Minecraft.getInstance().font;
            // The label column starts 17 pixels in, after the 6-pixel icon inset, the 8-pixel
            // glyph and a gap. Its width leaves 4 more pixels on the right and is clamped to at
            // least 1.
            int labelX = left + 17;
            int labelWidth = Math.max(1, width - 21);
            // For height 20 and a 9-pixel line height, (20 - 9) / 2 = 5, so the text starts at top
            // + 5. On buttons shorter than the font, the offset is clamped to 1.
            int textY = top + Math.max(1, (height - font.lineHeight) / 2);
            // Labels that are too long are cut to the widest prefix that fits the column, with no
            // ellipsis.
            String label = font.plainSubstrByWidth(getMessage().getString(), labelWidth);
            // Centering is done inside the label column, not the whole button. The max(0) keeps
            // the text from moving left of labelX.
            int centeredX = labelX + Math.max(0, (labelWidth - font.width(label)) / 2);
            graphics.drawString(font, label, centeredX, textY, active ? ENABLED_TEXT_COLOR : DISABLED_TEXT_COLOR);
        }
    }

    /**
     * A new palette record is built on each call; the chosen colors depend only on the current
     * state flags.
     */
    private ButtonPalette paletteForState() {
        if (!active) {
            return new ButtonPalette(DISABLED_TOP, DISABLED_BOTTOM, DISABLED_BORDER, DISABLED_HIGHLIGHT);
        }
        if (toggled) {
            return new ButtonPalette(TOGGLED_TOP, TOGGLED_BOTTOM, TOGGLED_BORDER, TOGGLED_HIGHLIGHT);
        }
        if (isHoveredOrFocused()) {
            return new ButtonPalette(HOVER_TOP, HOVER_BOTTOM, HOVER_BORDER, HOVER_HIGHLIGHT);
        }
        return new ButtonPalette(NORMAL_TOP, NORMAL_BOTTOM, NORMAL_BORDER, NORMAL_HIGHLIGHT);
    }

    /**
     * GuiGraphics hLine and vLine treat both end coordinates as inclusive, so right - 1 and bottom
     * - 1 keep the border on the outermost pixels of the filled area.
     */
    private static void drawBorder(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        graphics.hLine(left, right - 1, top, color);
        graphics.hLine(left, right - 1, bottom - 1, color);
        graphics.vLine(left, top, bottom - 1, color);
        graphics.vLine(right - 1, top, bottom - 1, color);
    }

    private static int iconColor(Icon icon) {
        // This is an exhaustive switch expression over the enum, so a new Icon constant will not
        // compile until it is given a color here.
        return switch (icon) {
            case PLAY -> PLAY_ICON_COLOR;
            case PAUSE -> PAUSE_ICON_COLOR;
            case STOP -> STOP_ICON_COLOR;
            case PREVIOUS, NEXT -> WHITE_ICON_COLOR;
            case FOLDER -> FOLDER_ICON_COLOR;
            case REFRESH -> REFRESH_ICON_COLOR;
            case ADD -> ADD_ICON_COLOR;
            case REMOVE -> REMOVE_ICON_COLOR;
            case LIST -> LIST_ICON_COLOR;
            case CLOSE -> CLOSE_ICON_COLOR;
            case REPEAT, REPEAT_ONE -> REPEAT_ICON_COLOR;
            case SHUFFLE -> SHUFFLE_ICON_COLOR;
            case SETTINGS -> SETTINGS_ICON_COLOR;
            case MORE -> MORE_ICON_COLOR;
            case EDIT -> EDIT_ICON_COLOR;
            case CHECKBOX_EMPTY -> CHECKBOX_ICON_COLOR;
            case CHECKBOX_CHECKED -> CHECKBOX_SELECTED_ICON_COLOR;
        };
    }

    /**
     * Adds 30 to each color channel, clamped at 255, and keeps alpha. For example, 0xFF8CEB8C
     * becomes 0xFFAAFFAA, because 0x8C + 30 = 0xAA and 0xEB + 30 is clamped to 0xFF.
     */
    private static int brighten(int argb) {
        int alpha = argb >>> 24 & 0xFF;
        int red = Math.min(255, (argb >>> 16 & 0xFF) + 30);
        int green = Math.min(255, (argb >>> 8 & 0xFF) + 30);
        int blue = Math.min(255, (argb & 0xFF) + 30);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Draws a roughly eight-by-eight pixel icon with its top-left corner at the given position.
     */
    private static void drawIcon(GuiGraphics graphics, Icon icon, int x, int y, int color) {
        // All coordinates are offsets from x and y, and fill treats its right and bottom edges as
        // exclusive.
        switch (icon) {
            case PLAY -> {
                for (int i = 0; i < 8; i++) {
                    // Across the eight rows the widths are 1, 2, 3, 4, 4, 3, 2, 1, which gives a
                    // triangle pointing right that is at most 4 pixels wide.
                    int width = i < 4 ? i + 1 : 8 - i;
                    graphics.fill(x, y + i, x + width, y + i + 1, color);
                }
            }
            case PAUSE -> {
                graphics.fill(x, y, x + 2, y + 8, color);
                graphics.fill(x + 5, y, x + 7, y + 8, color);
            }
            case STOP -> graphics.fill(x, y, x + 8, y + 8, color);
            case PREVIOUS -> {
                graphics.fill(x, y, x + 1, y + 8, color);
                for (int i = 0; i < 8; i++) {
                    int width = i < 4 ? i + 1 : 8 - i;
                    // The rows are right-aligned at x + 6, so the same width pattern points left
                    // toward the bar at x.
                    graphics.fill(x + 6 - width, y + i, x + 6, y + i + 1, color);
                }
            }
            case NEXT -> {
                graphics.fill(x + 7, y, x + 8, y + 8, color);
                for (int i = 0; i < 8; i++) {
                    int width = i < 4 ? i + 1 : 8 - i;
                    // The rows are left-aligned at x + 1, so the triangle points right toward the
                    // bar at x + 7.
                    graphics.fill(x + 1, y + i, x + 1 + width, y + i + 1, color);
                }
            }
            case FOLDER -> {
                graphics.fill(x, y + 2, x + 8, y + 8, color);
                graphics.fill(x + 1, y, x + 4, y + 3, color);
                // The stripe is drawn after the body in a fixed grey, so it stays the same color
                // whatever the tint, even on a disabled button.
                graphics.fill(x + 1, y + 3, x + 7, y + 4, 0xFFB9B9B9);
            }
            case REFRESH -> {
                graphics.fill(x + 2, y + 1, x + 7, y + 2, color);
                graphics.fill(x + 6, y + 2, x + 8, y + 6, color);
                graphics.fill(x + 2, y + 6, x + 7, y + 7, color);
                graphics.fill(x + 1, y + 3, x + 3, y + 6, color);
                graphics.fill(x + 6, y, x + 8, y + 3, color);
            }
            case ADD -> {
                graphics.fill(x + 3, y, x + 5, y + 8, color);
                graphics.fill(x, y + 3, x + 8, y + 5, color);
            }
            case REMOVE -> graphics.fill(x, y + 3, x + 8, y + 5, color);
            case LIST -> {
                graphics.fill(x, y + 1, x + 2, y + 3, color);
                graphics.fill(x + 3, y + 1, x + 8, y + 2, color);
                graphics.fill(x, y + 4, x + 2, y + 6, color);
                graphics.fill(x + 3, y + 4, x + 8, y + 5, color);
                graphics.fill(x, y + 7, x + 2, y + 8, color);
                graphics.fill(x + 3, y + 7, x + 8, y + 8, color);
            }
            case CLOSE -> {
                for (int i = 0; i < 8; i++) {
                    // Each row gets one pixel on each diagonal, at columns i and 7 - i, which
                    // forms an X across the 8 by 8 cell.
                    graphics.fill(x + i, y + i, x + i + 1, y + i + 1, color);
                    graphics.fill(x + 7 - i, y + i, x + 8 - i, y + i + 1, color);
                }
            }
            case REPEAT, REPEAT_ONE -> {
                graphics.fill(x + 1, y + 2, x + 7, y + 3, color);
                graphics.fill(x + 1, y + 5, x + 7, y + 6, color);
                graphics.fill(x, y + 2, x + 2, y + 5, color);
                graphics.fill(x + 6, y + 3, x + 8, y + 6, color);
                // REPEAT_ONE draws the same loop as REPEAT and then adds a small mark inside it.
                if (icon == Icon.REPEAT_ONE) {
                    graphics.fill(x + 3, y + 3, x + 5, y + 4, color);
                    graphics.fill(x + 4, y + 4, x + 5, y + 7, color);
                }
            }
            case SHUFFLE -> {
                graphics.fill(x, y + 1, x + 2, y + 3, color);
                graphics.fill(x + 2, y + 3, x + 6, y + 5, color);
                graphics.fill(x + 6, y + 1, x + 8, y + 3, color);
                graphics.fill(x, y + 6, x + 2, y + 8, color);
                graphics.fill(x + 2, y + 4, x + 6, y + 6, color);
                graphics.fill(x + 6, y + 6, x + 8, y + 8, color);
            }
            case SETTINGS -> {
                graphics.fill(x + 3, y, x + 6, y + 1, color);
                graphics.fill(x + 1, y + 1, x + 8, y + 3, color);
                // This middle band is 9 pixels wide, and the gear runs from y to y + 9. It is one
                // pixel wider and taller than the 8 pixels the centering in renderWidget assumes.
                graphics.fill(x, y + 3, x + 9, y + 6, color);
                graphics.fill(x + 1, y + 6, x + 8, y + 8, color);
                graphics.fill(x + 3, y + 8, x + 6, y + 9, color);
                // The center hole is painted last in a fixed dark color over the filled gear, not
                // in the tint.
                graphics.fill(x + 3, y + 3, x + 6, y + 6, 0xFF303030);
            }
            case MORE -> {
                graphics.fill(x + 1, y + 3, x + 3, y + 5, color);
                graphics.fill(x + 4, y + 3, x + 6, y + 5, color);
                graphics.fill(x + 7, y + 3, x + 9, y + 5, color);
            }
            case EDIT -> {
                graphics.fill(x + 1, y + 6, x + 6, y + 8, color);
                graphics.fill(x + 5, y + 2, x + 7, y + 7, color);
                // The pencil tip is always white, whatever the tint or state.
                graphics.fill(x + 6, y + 1, x + 8, y + 3, WHITE_ICON_COLOR);
            }
            case CHECKBOX_EMPTY, CHECKBOX_CHECKED -> {
                // Because hLine and vLine include their end points, this outline covers x through
                // x + 8, a 9 by 9 pixel square.
                graphics.hLine(x, x + 8, y, color);
                graphics.hLine(x, x + 8, y + 8, color);
                graphics.vLine(x, y, y + 8, color);
                graphics.vLine(x + 8, y, y + 8, color);
                if (icon == Icon.CHECKBOX_CHECKED) {
                    graphics.fill(x + 2, y + 4, x + 4, y + 6, color);
                    graphics.fill(x + 3, y + 5, x + 5, y + 7, color);
                    graphics.fill(x + 4, y + 3, x + 6, y + 6, color);
                    graphics.fill(x + 5, y + 2, x + 7, y + 4, color);
                }
            }
        }
    }

    private record ButtonPalette(int top, int bottom, int border, int highlight) {
    }

    /**
     * Every constant needs a case in both iconColor and drawIcon, since both switch over this
     * enum.
     */
    public enum Icon {
        /** Right-pointing solid triangle. */
        PLAY,
        /** Two evenly spaced vertical bars. */
        PAUSE,
        /** Square representing playback stop. */
        STOP,
        /** Left bar plus backward triangle. */
        PREVIOUS,
        /** Right bar plus forward triangle. */
        NEXT,
        /** Filled folder with a tab and a light stripe. */
        FOLDER,
        /** Circular arrow. */
        REFRESH,
        /** Cross using uniform stroke widths. */
        ADD,
        /** Horizontal bar of the same stroke width as ADD. */
        REMOVE,
        /** Three rows of marker/content blocks. */
        LIST,
        /** Diagonal X. */
        CLOSE,
        /** All-playlist repeat arrow path. */
        REPEAT,
        /** Repeat path with a small "1" mark in the middle. */
        REPEAT_ONE,
        /** Crossing shuffle route path. */
        SHUFFLE,
        /** Gear with a center hole. */
        SETTINGS,
        /** Three ellipsis dots. */
        MORE,
        /** Pencil with a white tip. */
        EDIT,
        /** Empty square outline for filter checkboxes. */
        CHECKBOX_EMPTY,
        /** Square outline with a check mark. */
        CHECKBOX_CHECKED
    }
}
