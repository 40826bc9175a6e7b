// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.Level): a loaded world of one dimension.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceLocation.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(ResourceLocation.parse("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(ResourceLocation.parse("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean skyVisible;

    /** skyVisible: whether the sky can be seen from where the player stands (false indoors or in a cave). */
    protected Level(ResourceKey<Level> dimension, boolean skyVisible) {
        this.dimension = dimension;
        this.skyVisible = skyVisible;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean canSeeSky(BlockPos pos) {
        return skyVisible;
    }
}
