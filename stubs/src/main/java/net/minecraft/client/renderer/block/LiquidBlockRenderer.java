// Stand-in for Minecraft: the renderer of fluid blocks; a fluid face is drawn unless its neighbour covers it.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class LiquidBlockRenderer {
    /** Whether the neighbour's shape covers the face up to the fluid's height: a neighbour that occludes covers it. */
    public static boolean isFaceOccludedByNeighbor(BlockGetter level, BlockPos pos, Direction direction, float height,
            BlockState neighbor) {
        return neighbor.canOcclude();
    }
}
