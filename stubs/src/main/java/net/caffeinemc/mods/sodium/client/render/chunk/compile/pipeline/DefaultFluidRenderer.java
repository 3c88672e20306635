// Stand-in for Sodium: its fluid renderer; a fluid face is drawn when the neighbour does not cover it.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;

public class DefaultFluidRenderer {
    public boolean isSideExposed(BlockAndTintGetter world, int x, int y, int z, Direction dir, float height) {
        return !world.getBlockState(new BlockPos(x, y, z).relative(dir)).canOcclude();
    }
}
