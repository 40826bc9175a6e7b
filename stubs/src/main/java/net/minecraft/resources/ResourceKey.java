// Stand-in for Minecraft 1.21.1 (net.minecraft.resources.ResourceKey): a typed key such as a dimension.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private ResourceKey() {
    }

    public static <T> ResourceKey<T> create(ResourceLocation location) {
        return new ResourceKey<>();
    }
}
