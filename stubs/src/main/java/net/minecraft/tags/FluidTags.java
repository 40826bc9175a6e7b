// Stand-in for Minecraft 1.21.1 (net.minecraft.tags.FluidTags): the fluid tags.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = new TagKey<>(ResourceLocation.parse("water"));

    private FluidTags() {
    }
}
