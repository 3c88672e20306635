package net.draverix.physics.vines;

import net.minecraft.world.level.block.state.BlockState;

/** Vine physics settings of blocks. */
public class VineHelper {
    /** The vine setting of a block, or null: no block has vine physics in this build. */
    public static Object getSetting(BlockState state) {
        return null;
    }
}
