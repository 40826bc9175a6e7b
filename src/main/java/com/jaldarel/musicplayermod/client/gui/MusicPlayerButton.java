/*
 * Draws a custom button as a vertical gradient with a one-pixel border, an inner highlight strip
 * and centred label text. The colours come from a `Tone` chosen at construction, and each tone
 * holds three palettes: normal, hovered and disabled. Every time the button is drawn,
 * `renderWidget` picks one palette from the button's active and hover/focus state and uses it for
 * the fill, border and highlight. The label colour depends only on whether the button is active.
 */
package com.jaldarel.musicplayermod.client.gui;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class MusicPlayerButton extends Button {
    private static final int ENABLED_TEXT = -722692;
    private static final int DISABLED_TEXT = -9338735;

    private final Tone tone;

    public MusicPlayerButton(int x, int y, int width, int height, Component message, OnPress onPress, Tone tone) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.tone = Objects.requireNonNull(tone, "tone");
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean highlighted = this.isHoveredOrFocused();
        // An inactive button always uses the disabled palette, even while hovered or focused.
        // Hover only chooses between the other two palettes.
        Palette palette = this.active
                ? (highlighted ? this.tone.hovered : this.tone.normal)
                : this.tone.disabled;
        int x = this.getX();
        int y = this.getY();
        int right = x + this.width;
        int bottom = y + this.height;

        graphics.fillGradient(x, y, right, bottom, palette.top(), palette.bottom());
        // The border and highlight come from the same palette, so a hovered tone keeps its own
        // colours and an inactive button keeps the disabled ones.
        drawBorder(graphics, x, y, right, bottom, palette.border());
        // The highlight is a one-pixel row at y+1, inset one pixel on each side so it sits just
        // inside the top border.
        graphics.fill(x + 1, y + 1, right - 1, y + 2, palette.highlight());

        Font font = Minecraft.getInstance().font;
        int textColor = this.active ? ENABLED_TEXT : DISABLED_TEXT;
        // The text is treated as 8 pixels tall. For a height of 20, (20-8)/2 = 6, so the text is
        // drawn at y+6. Heights under 10 would give 0, so the offset is raised to at least 1.
        int textY = y + Math.max(1, (this.height - 8) / 2);
        graphics.drawCenteredString(font, this.getMessage(), x + this.width / 2, textY, textColor);
    }

    /**
     * `right` and `bottom` are exclusive bounds like those passed to `fill`, so each line ends at
     * right-1 or bottom-1. That puts the outline on the outermost pixels of the filled area.
     */
    private static void drawBorder(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        graphics.hLine(left, right - 1, top, color);
        graphics.hLine(left, right - 1, bottom - 1, color);
        graphics.vLine(left, top, bottom - 1, color);
        graphics.vLine(right - 1, top, bottom - 1, color);
    }

    /**
     * Each constant lists its normal, hovered and disabled palettes in that order, matching the
     * constructor. Every constant builds its disabled palette from `Palette.disabled()`, so all
     * tones look the same when inactive.
     */
    public enum Tone {
        PRIMARY(
                new Palette(-11908534, -13948117, -16448251, -8026747),
                new Palette(-10852772, -13220294, -5712721, -4200763),
                Palette.disabled()
        ),
        SECONDARY(
                new Palette(-13092808, -14671840, -16448251, -9671572),
                new Palette(-11708849, -13878737, -6305883, -4728131),
                Palette.disabled()
        ),
        DANGER(
                new Palette(-10866640, -13493991, -16121856, -6530984),
                new Palette(-9356228, -12246494, -24416, -16192),
                Palette.disabled()
        ),
        TAB(
                new Palette(-14211289, -15198184, -16579837, -11184811),
                new Palette(-12564416, -14274522, -6305883, -4728131),
                Palette.disabled()
        ),
        TAB_SELECTED(
                new Palette(-12040120, -14013910, -16448251, -7105645),
                new Palette(-10852772, -13220294, -5712721, -4200763),
                Palette.disabled()
        );

        private final Palette normal;
        private final Palette hovered;
        private final Palette disabled;

        Tone(Palette normal, Palette hovered, Palette disabled) {
            this.normal = normal;
            this.hovered = hovered;
            this.disabled = disabled;
        }
    }

    /**
     * `top` and `bottom` are the gradient's end colours, `border` is the outline and `highlight`
     * is the inner strip. All are packed colour ints passed straight to `GuiGraphics`.
     */
    private record Palette(int top, int bottom, int border, int highlight) {
        private static Palette disabled() {
            return new Palette(-15195862, -15591137, -13944508, -14931918);
        }
    }
}
