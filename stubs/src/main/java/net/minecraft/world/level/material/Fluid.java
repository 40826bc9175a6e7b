// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.material.Fluid): a fluid type.
package net.minecraft.world.level.material;

public class Fluid {
}
