// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.GuiGraphics): draws into a java.awt image
// (fills, text, textures with real pixels) and records every text, widget and item drawn with its
// position, for the launcher's render command.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One thing drawn: kind is "text", "texture", "item" or the widget's class name. */
    public record Drawn(String kind, int x, int y, int width, int height, String text) {
        @Override
        public String toString() {
            return kind + " " + x + " " + y + " " + width + "x" + height + " " + text;
        }
    }

    private final Minecraft minecraft;
    private final BufferedImage image;
    private final Graphics2D canvas;
    private final PoseStack pose = new PoseStack();
    private final Deque<Shape> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, BufferedImage image) {
        this.minecraft = minecraft;
        this.image = image;
        this.canvas = image.createGraphics();
        this.canvas.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
    }

    public int guiWidth() {
        return image.getWidth();
    }

    public int guiHeight() {
        return image.getHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    /**
     * Does nothing here, since every call draws straight into the image; the game draws its
     * batched buffers at this point.
     */
    public void flush() {
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fillGradient(minX, minY, maxX, maxY, color, color);
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
        Rectangle area = area(Math.min(minX, maxX), Math.min(minY, maxY), Math.max(minX, maxX), Math.max(minY, maxY));
        canvas.setPaint(new GradientPaint(0, area.y, new Color(colorFrom, true), 0, area.y + Math.max(1, area.height), new Color(colorTo, true)));
        canvas.fill(area);
    }

    public void hLine(int minX, int maxX, int y, int color) {
        fill(Math.min(minX, maxX), y, Math.max(minX, maxX) + 1, y + 1, color);
    }

    public void vLine(int x, int minY, int maxY, int color) {
        fill(x, Math.min(minY, maxY) + 1, x + 1, Math.max(minY, maxY), color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        Point2D at = pose.last().transform(new Point2D.Float(x, y), null);
        drawn.add(new Drawn("text", (int) at.getX(), (int) at.getY(), font.width(text), font.lineHeight, text));
        // Vanilla treats a colour with no alpha bits as opaque.
        Color paint = new Color((color & 0xFC000000) == 0 ? color | 0xFF000000 : color, true);
        if (dropShadow) {
            canvas.setColor(new Color(paint.getRed() / 4, paint.getGreen() / 4, paint.getBlue() / 4, paint.getAlpha()));
            canvas.drawString(text, (float) at.getX() + 1, (float) at.getY() + 8);
        }
        canvas.setColor(paint);
        canvas.drawString(text, (float) at.getX(), (float) at.getY() + 7);
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        scissors.push(canvas.getClip() == null ? new Rectangle(0, 0, guiWidth(), guiHeight()) : canvas.getClip());
        canvas.clip(area(minX, minY, maxX, maxY));
    }

    public void disableScissor() {
        canvas.setClip(scissors.pop());
    }

    /** Draws the region (u, v, width, height) of a texture of size textureWidth x textureHeight at (x, y). */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        NativeImage pixels = minecraft.getTextureManager().getPixels(texture);
        Rectangle target = area(x, y, x + width, y + height);
        drawn.add(new Drawn("texture", target.x, target.y, target.width, target.height, texture.toString()));
        // A texture with no pixels is skipped here, while the game draws its magenta and black
        // missing texture in its place.
        if (pixels == null || target.width <= 0 || target.height <= 0) {
            return;
        }
        // The image may be smaller than the size the caller names (a placeholder): sample it proportionally.
        BufferedImage region = new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_ARGB);
        for (int ty = 0; ty < target.height; ty++) {
            for (int tx = 0; tx < target.width; tx++) {
                double tu = (u + (tx + 0.5) * width / target.width) / textureWidth;
                double tv = (v + (ty + 0.5) * height / target.height) / textureHeight;
                int px = Math.min(pixels.getWidth() - 1, Math.max(0, (int) (tu * pixels.getWidth())));
                int py = Math.min(pixels.getHeight() - 1, Math.max(0, (int) (tv * pixels.getHeight())));
                int abgr = pixels.getPixelRGBA(px, py);
                region.setRGB(tx, ty, (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF);
            }
        }
        // Only the alpha of the shader colour is applied here; the game multiplies all four
        // channels by it.
        float alpha = Math.max(0.0F, Math.min(1.0F, RenderSystem.getShaderColor()[3]));
        canvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        canvas.drawImage(region, target.x, target.y, null);
        canvas.setComposite(AlphaComposite.SrcOver);
    }

    /** Items are drawn as a plain disc. */
    public void renderItem(ItemStack stack, int x, int y) {
        Rectangle area = area(x, y, x + 16, y + 16);
        drawn.add(new Drawn("item", area.x, area.y, area.width, area.height, stack.getItem().toString()));
        canvas.setColor(new Color(0x20, 0x20, 0x20, Math.round(255 * Math.max(0.0F, Math.min(1.0F, RenderSystem.getShaderColor()[3])))));
        canvas.fillOval(area.x + 1, area.y + 1, area.width - 2, area.height - 2);
    }

    /** Called by widgets as they draw themselves. */
    public void recordWidget(Object widget, int x, int y, int width, int height, String text) {
        Rectangle area = area(x, y, x + width, y + height);
        Class<?> type = widget.getClass();
        while (type.getSimpleName().isEmpty()) {
            type = type.getSuperclass();
        }
        drawn.add(new Drawn(type.getSimpleName(), area.x, area.y, area.width, area.height, text));
    }

    private Rectangle area(int minX, int minY, int maxX, int maxY) {
        AffineTransform transform = pose.last();
        Point2D from = transform.transform(new Point2D.Float(minX, minY), null);
        Point2D to = transform.transform(new Point2D.Float(maxX, maxY), null);
        int x = (int) Math.round(Math.min(from.getX(), to.getX()));
        int y = (int) Math.round(Math.min(from.getY(), to.getY()));
        return new Rectangle(x, y, (int) Math.round(Math.max(from.getX(), to.getX())) - x,
                (int) Math.round(Math.max(from.getY(), to.getY())) - y);
    }
}
