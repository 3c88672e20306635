// Stand-in for Iris: the settings a loaded shader pack gives the level's rendering, here its block id map.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.world.level.block.state.BlockState;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    private Object2IntMap<BlockState> blockStateIds;

    /** The pack's id of each block state it names; null until a pack gives one. */
    public Object2IntMap<BlockState> getBlockStateIds() {
        return blockStateIds;
    }

    /** Host side: the map a loaded pack made. */
    public void setBlockStateIds(Object2IntMap<BlockState> ids) {
        blockStateIds = ids;
    }
}
