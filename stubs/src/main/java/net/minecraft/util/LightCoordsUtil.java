// Stand-in for Minecraft: packed light coordinates of a block (block light in bits 4-7, sky light in bits 20-23).
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int getLightCoords(Level level, BlockPos pos) {
        return pack(level.getBlockLight(pos), level.getSkyLight(pos));
    }
}
