// Stand-in for Minecraft 1.21.1 (net.minecraft.tags.TagKey): a named tag.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {
}
