package com.jaldarel.musicplayermod.client.thumbnail;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Texture location with its source dimensions for aspect-preserving draw helpers. */
public record ThumbnailTexture(ResourceLocation location, int width, int height) {
    public ThumbnailTexture {
        Objects.requireNonNull(location, "location");
        // Zero or negative sizes are rejected here, because ThumbnailAspectFit.contain would throw
        // on them later.
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("Thumbnail texture dimensions must be positive");
        }
    }
}
