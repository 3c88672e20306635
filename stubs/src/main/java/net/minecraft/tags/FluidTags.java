// Stand-in for Minecraft: fluid tags.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = new TagKey<>("minecraft:water");

    private FluidTags() {
    }
}
