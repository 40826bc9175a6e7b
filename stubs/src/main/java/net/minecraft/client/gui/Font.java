// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.Font): text measurement (6 pixels a character, 9 a line).
package net.minecraft.client.gui;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        // Every code point is six pixels wide here, while the game measures each glyph on its own.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, text.offsetByCodePoints(end, 1))) <= maxWidth) {
            end = text.offsetByCodePoints(end, 1);
        }
        return text.substring(0, end);
    }
}
