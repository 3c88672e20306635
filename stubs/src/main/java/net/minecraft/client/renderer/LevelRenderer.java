// Stand-in for Minecraft: the level renderer; counts how often all chunks were marked for rebuild.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private int rebuilds;
    public final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();

    public void allChanged() {
        rebuilds++;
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
