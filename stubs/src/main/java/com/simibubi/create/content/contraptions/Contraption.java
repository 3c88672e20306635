// Stand-in for Create: a contraption, with its blocks by position relative to its anchor.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class Contraption {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public Map<BlockPos, BlockState> getBlocks() {
        return blocks;
    }
}
