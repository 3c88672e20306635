// Stand-in for Sable: the entry point with its helper that finds the sub-level owning a position.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class Sable {
    public static final Helper HELPER = new Helper();

    public static final class Helper {
        /** The sub-level whose plot holds the loaded chunk at these chunk coordinates, or null. */
        public SubLevel getContaining(Level level, int chunkX, int chunkZ) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return null;
            for (SubLevel subLevel : container.getAllSubLevels())
                if (!subLevel.isRemoved() && subLevel.holdsChunk(chunkX, chunkZ)) return subLevel;
            return null;
        }

        public SubLevel getContaining(Level level, BlockPos pos) {
            return getContaining(level, pos.getX() >> 4, pos.getZ() >> 4);
        }

        public SubLevel getContaining(Level level, double x, double z) {
            return getContaining(level, (int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
        }
    }
}
