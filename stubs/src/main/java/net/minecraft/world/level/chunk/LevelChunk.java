// Stand-in for Minecraft: a loaded chunk column, its 16-block sections read from the level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** One section per 16 blocks of height, from the bottom of the level. */
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int index = 0; index < sections.length; index++)
            sections[index] = new LevelChunkSection(level, chunkX, level.getMinY() + index * 16, chunkZ);
        return sections;
    }
}
