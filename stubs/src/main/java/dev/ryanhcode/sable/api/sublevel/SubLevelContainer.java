// Stand-in for Sable: the sub-levels of a level.
package dev.ryanhcode.sable.api.sublevel;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    public static SubLevelContainer getContainer(Level level) {
        return CONTAINERS.get(level);
    }

    /** Host side: gives the level its container. */
    public static void setContainer(Level level, SubLevelContainer container) {
        CONTAINERS.put(level, container);
    }

    public abstract List<? extends SubLevel> getAllSubLevels();
}
