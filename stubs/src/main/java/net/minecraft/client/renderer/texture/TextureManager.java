// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.texture.TextureManager): registered
// textures, and textures loaded from the resource manager the first time they are drawn.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final ResourceManager resourceManager;
    private final Map<ResourceLocation, DynamicTexture> byPath = new HashMap<>();

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void register(ResourceLocation location, DynamicTexture texture) {
        DynamicTexture old = byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(ResourceLocation location) {
        DynamicTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    /** The texture's image, or null when it is neither registered nor a readable image resource. */
    public NativeImage getPixels(ResourceLocation location) {
        // A missing or unreadable image gives null here, unlike Minecraft, which substitutes its
        // missing-texture texture; computeIfAbsent stores no null, so each call retries the load.
        DynamicTexture texture = byPath.computeIfAbsent(location, this::load);
        return texture == null ? null : texture.getPixels();
    }

    private DynamicTexture load(ResourceLocation location) {
        Resource resource = resourceManager.getResource(location).orElse(null);
        if (resource == null) {
            return null;
        }
        try (InputStream input = resource.open()) {
            return new DynamicTexture(NativeImage.read(input));
        } catch (IOException unreadable) {
            return null;
        }
    }
}
