package net.draverix.physics;

import net.minecraft.core.BlockPos;

/** A block that changed in the level, handed to the domains on the next physics tick. */
public class BlockUpdate {
    public final BlockPos pos;

    public BlockUpdate(BlockPos pos) {
        this.pos = pos;
    }
}
