// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.texture.DynamicTexture): a texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        // The pixels stay in the image; GuiGraphics draws from it.
    }

    @Override
    public void close() {
        pixels.close();
    }
}
