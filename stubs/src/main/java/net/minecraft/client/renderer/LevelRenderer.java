// Stand-in for Minecraft: the level renderer; counts how often all chunks were marked for rebuild and keeps the
// sections marked to be meshed again.
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.SectionPos;

public class LevelRenderer {
    private int rebuilds;
    private final LongSet dirtySections = new LongOpenHashSet();
    public final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();

    public void allChanged() {
        rebuilds++;
    }

    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) dirtySections.add(SectionPos.asLong(x, y, z));
    }

    /** Host side: the sections marked to be meshed again (SectionPos keys). */
    public LongSet dirtySections() {
        return dirtySections;
    }

    /** Host side: how often allChanged was called. */
    public int rebuilds() {
        return rebuilds;
    }

    /** Sky light in bits 20-23 and block light in bits 4-7, as the game packs light for drawing. */
    public static int getLightColor(net.minecraft.world.level.BlockAndTintGetter level, net.minecraft.core.BlockPos pos) {
        if (!(level instanceof net.minecraft.world.level.Level world)) return 0;
        return world.getSkyLight(pos) << 20 | world.getBlockLight(pos) << 4;
    }
}
