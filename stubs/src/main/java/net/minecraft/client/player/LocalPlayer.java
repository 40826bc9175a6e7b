// Stand-in for Minecraft 1.21.1 (net.minecraft.client.player.LocalPlayer): the player of this client.
package net.minecraft.client.player;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;

public class LocalPlayer {
    private final boolean eyeInWater;

    public LocalPlayer(boolean eyeInWater) {
        this.eyeInWater = eyeInWater;
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return eyeInWater && fluid.equals(FluidTags.WATER);
    }

    public BlockPos blockPosition() {
        // The position is fixed at 0, 64, 0 whatever happens, unlike Minecraft's real player
        // position.
        return new BlockPos(0, 64, 0);
    }
}
