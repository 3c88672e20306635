// Stand-in for Minecraft: the tint of blocks; -1 (no tint) unless one is registered.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, Integer> colors = new HashMap<>();

    /** Host side: a fixed tint for a block. */
    public void register(int color, Block block) {
        colors.put(block, color);
    }

    public int getColor(BlockState state, Level level, BlockPos pos, int tintIndex) {
        return colors.getOrDefault(state.getBlock(), -1);
    }
}
