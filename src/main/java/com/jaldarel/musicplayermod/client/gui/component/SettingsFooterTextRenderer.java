/*
 * Lays out a list of paragraphs as lines no wider than a given width and draws them so the last
 * line ends at a given bottom edge. wrap builds the complete line list first, packing
 * whitespace-separated words greedily and breaking any single word that is too wide.
 * drawBottomAligned needs that full count to compute the total height before it draws from the top
 * down. Blank paragraphs produce no lines, and nothing is drawn when all of them are blank.
 */
package com.jaldarel.musicplayermod.client.gui.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Draws wrapped multiline text anchored to a bottom edge. */
public final class SettingsFooterTextRenderer {

    private SettingsFooterTextRenderer() {
    }

    /** Draws wrapped paragraphs above the supplied exclusive bottom edge. */
    public static void drawBottomAligned(
            GuiGraphics graphics,
            Font font,
            int x,
            int bottomExclusive,
            int availableWidth,
            int color,
            List<String> paragraphs
    ) {
        Objects.requireNonNull(graphics, "graphics");
        Objects.requireNonNull(font, "font");
        List<String> lines = wrap(font, availableWidth, paragraphs);
        if (lines.isEmpty()) {
            return;
        }
        // Two pixels between consecutive lines, with no gap after the last one.
        int lineGap = 2;
        int totalHeight = lines.size() * font.lineHeight + Math.max(0, lines.size() - 1) * lineGap;
        // Example: 3 lines with lineHeight 9 need 27 + 4 = 31 px, so the first line starts at
        // bottomExclusive - 31.
        int y = bottomExclusive - totalHeight;
        for (String line : lines) {
            graphics.drawString(font, line, x, y, color);
            y += font.lineHeight + lineGap;
        }
    }

    private static List<String> wrap(Font font, int availableWidth, List<String> paragraphs) {
        Objects.requireNonNull(paragraphs, "paragraphs");
        // A non-positive width is treated as one pixel.
        int normalizedWidth = Math.max(1, availableWidth);
        List<String> lines = new ArrayList<>();
        for (String paragraph : paragraphs) {
            String normalized = Objects.requireNonNull(paragraph, "paragraph").trim();
            // A blank paragraph is skipped entirely and leaves no empty line.
            if (normalized.isEmpty()) {
                continue;
            }
            StringBuilder line = new StringBuilder();
            // The paragraph was trimmed, so splitting on whitespace runs yields no empty words.
            for (String word : normalized.split("\\s+")) {
                // Tries adding the word to the current line with a single space and keeps the
                // result only if it still fits.
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (font.width(candidate) <= normalizedWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                // The word does not fit, so the current line is finished before the word is
                // handled.
                if (!line.isEmpty()) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                // Split words wider than the column into width-sized pieces.
                String remaining = word;
                while (font.width(remaining) > normalizedWidth) {
                    // Takes the longest prefix that fits. An empty prefix means not even one
                    // character fits, and the break prevents an endless loop; the leftover is then
                    // kept whole even though it is too wide.
                    String part = font.plainSubstrByWidth(remaining, normalizedWidth);
                    if (part.isEmpty()) {
                        break;
                    }
                    lines.add(part);
                    remaining = remaining.substring(part.length());
                }
                // The leftover piece starts a new line that later words can join.
                line.append(remaining);
            }
            if (!line.isEmpty()) {
                lines.add(line.toString());
            }
        }
        // Returns an unmodifiable copy of the lines.
        return List.copyOf(lines);
    }
}
