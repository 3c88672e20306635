// Stand-in for Minecraft: a 16-block cube of a chunk column.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelChunkSection {
    private final Level level;
    private final int chunkX;
    private final int minY;
    private final int chunkZ;

    LevelChunkSection(Level level, int chunkX, int minY, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.minY = minY;
        this.chunkZ = chunkZ;
    }

    /**
     * Scans all 4096 blocks in the level on each call, where Minecraft's section checks a block
     * count it keeps.
     */
    public boolean hasOnlyAir() {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = minY; y < minY + 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    if (!level.getBlockState(pos.set(chunkX * 16 + x, y, chunkZ * 16 + z)).isAir()) return false;
        return true;
    }
}
