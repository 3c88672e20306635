// Stand-in for Sable: one loaded chunk of a plot, with the bounds of its blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class PlotChunkHolder {
    private final Level level;
    private final ChunkPos pos;

    public PlotChunkHolder(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** Bounds of the non-air blocks: x and z within the chunk, y absolute; null when all air. */
    public BoundingBox3ic getBoundingBox() {
        int minX = 16, minY = Integer.MAX_VALUE, minZ = 16, maxX = -1, maxY = Integer.MIN_VALUE, maxZ = -1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = level.getMinY(); y <= level.getMaxY(); y++)
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) {
                    if (level.getBlockState(p.set(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z)).isAir()) continue;
                    minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
                }
        return maxX < 0 ? null : new BoundingBox3ic(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
