/*
 * A horizontal volume slider that keeps its position in the inherited value field, from 0 to 1,
 * shows it as a percentage label, and sends it to a consumer whenever the base slider applies a
 * value. The constructor clamps the starting volume and builds the label once. After that,
 * updateMessage and applyValue are the hooks AbstractSliderButton uses when the value changes.
 * Rendering draws the track, a fill up to the knob, the knob and then the centered label, and
 * switches to hover colors only while the slider is both active and hovered or focused.
 */
package com.jaldarel.musicplayermod.client.gui.component;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/**
 * Dedicated volume slider drawn with its own palette rather than Minecraft's vanilla slider.
 */
public final class MusicPlayerVolumeSlider extends AbstractSliderButton {

    private static final int TRACK_TOP = 0xff3d3d3d;
    private static final int TRACK_BOTTOM = 0xff202020;
    private static final int TRACK_BORDER = 0xff050505;
    private static final int TRACK_HIGHLIGHT = 0xff707070;
    private static final int FILL_TOP = 0xff536d58;
    private static final int FILL_BOTTOM = 0xff31473a;
    private static final int FILL_HIGHLIGHT = 0xff94c79c;
    private static final int KNOB_TOP = 0xffe0e0e0;
    private static final int KNOB_BOTTOM = 0xff7a7a7a;
    private static final int KNOB_HOVER_TOP = 0xffffffff;
    private static final int KNOB_HOVER_BOTTOM = 0xffb9d9c0;
    private static final int TEXT_COLOR = 0xfff4f8fc;
    private static final int DISABLED_TEXT_COLOR = 0xff718091;
    private static final int HOVER_BORDER = 0xffb9e0c1;
    /**
     * Knob width in pixels. Half of it (2, by integer division) extends the fill into the knob.
     */
    private static final int KNOB_WIDTH = 5;

    /**
     * Receives each applied value, narrowed to float.
     */
    private final Consumer<Float> volumeConsumer;
    /**
     * When true, the label reads "Vol N%" instead of the long form.
     */
    private final boolean compactLabel;

    /** Creates a volume slider that reports each applied value to the supplied consumer. */
    public MusicPlayerVolumeSlider(
            int x,
            int y,
            int width,
            int height,
            float volume,
            Consumer<Float> volumeConsumer
    ) {
        this(x, y, width, height, volume, volumeConsumer, false);
    }

    /** Creates a slider with either a full or compact label. */
    public MusicPlayerVolumeSlider(
            int x,
            int y,
            int width,
            int height,
            float volume,
            Consumer<Float> volumeConsumer,
            boolean compactLabel
    ) {
        // The volume is normalized before super, so the base value starts inside 0 to 1. The empty
        // message is replaced by the updateMessage call below.
        super(x, y, width, height, Component.empty(), normalize(volume));
        this.volumeConsumer = Objects.requireNonNull(volumeConsumer, "volumeConsumer");
        this.compactLabel = compactLabel;
        updateMessage();
    }

    @Override
    protected void updateMessage() {
        // Rounds to the nearest whole percent; for example, 0.375 shows as 38%.
        int percent = Math.round((float) value * 100.0F);
        setMessage(Component.literal(compactLabel ? "Vol " + percent + "%" : "Music Player Volume: " + percent + "%"));
    }

    @Override
    protected void applyValue() {
        // The constructor does not call this, so the starting volume is not reported to the
        // consumer; only later changes are.
        volumeConsumer.accept((float) value);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int right = x + width;
        int bottom = y + height;
        // Hover styling requires the slider to be active, so a disabled slider never lights up.
        boolean highlighted = isHoveredOrFocused() && active;

        graphics.fillGradient(x, y, right, bottom, TRACK_TOP, TRACK_BOTTOM);
        drawBorder(graphics, x, y, right, bottom, highlighted ? HOVER_BORDER : TRACK_BORDER);
        graphics.fill(x + 1, y + 1, right - 1, y + 2, TRACK_HIGHLIGHT);

        int interiorLeft = x + 2;
        int interiorRight = Math.max(interiorLeft + 1, right - 2);
        int interiorTop = y + 3;
        int interiorBottom = Math.max(interiorTop + 1, bottom - 3);
        // The interior is inset 2 px at the sides and 3 px top and bottom, and the max calls keep
        // at least one pixel of it. The knob width is reserved, so at value 1 the knob ends at the
        // interior's right edge. Example: x 0 and width 100 give interiorLeft 2, interiorRight 98
        // and usableWidth 91. Value 0.5 puts knobX at 2 + 46 = 48, so the fill ends at 50.
        int usableWidth = Math.max(1, interiorRight - interiorLeft - KNOB_WIDTH);
        int knobX = interiorLeft + Math.round((float) value * usableWidth);
        int filledRight = Math.max(interiorLeft, knobX + KNOB_WIDTH / 2);
        // Skips the fill when it would have no width.
        if (filledRight > interiorLeft) {
            graphics.fillGradient(interiorLeft, interiorTop, filledRight, interiorBottom, FILL_TOP, FILL_BOTTOM);
            graphics.hLine(interiorLeft, filledRight - 1, interiorTop, FILL_HIGHLIGHT);
        }

        // Clamps the knob's right edge to the interior. The knob spans from y + 1 to bottom - 1,
        // taller than the fill.
        int knobRight = Math.min(interiorRight, knobX + KNOB_WIDTH);
        graphics.fillGradient(
                knobX,
                y + 1,
                knobRight,
                bottom - 1,
                highlighted ? KNOB_HOVER_TOP : KNOB_TOP,
                highlighted ? KNOB_HOVER_BOTTOM : KNOB_BOTTOM
        );
        drawBorder(graphics, knobX, y + 1, knobRight, bottom - 1, highlighted ? HOVER_BORDER : TRACK_BORDER);

        Font font = Minecraft.getInstance().font;
        // Centers the label vertically, but never closer than 1 px to the top edge.
        int textY = y + Math.max(1, (height - font.lineHeight) / 2);
        graphics.drawCenteredString(
                font,
                getMessage(),
                x + width / 2,
                textY,
                active ? TEXT_COLOR : DISABLED_TEXT_COLOR
        );
    }

    private static void drawBorder(
            GuiGraphics graphics,
            int left,
            int top,
            int right,
            int bottom,
            int color
    ) {
        // Skips empty or inverted rectangles, such as a zero-width knob on a very narrow slider.
        if (right <= left || bottom <= top) {
            return;
        }
        graphics.hLine(left, right - 1, top, color);
        graphics.hLine(left, right - 1, bottom - 1, color);
        graphics.vLine(left, top, bottom - 1, color);
        graphics.vLine(right - 1, top, bottom - 1, color);
    }

    /**
     * NaN or infinite input becomes full volume. Other values are clamped: 1.5 becomes 1.0 and
     * -0.2 becomes 0.0.
     */
    private static double normalize(float volume) {
        if (!Float.isFinite(volume)) {
            return 1.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, volume));
    }
}
