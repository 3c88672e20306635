// Stand-in for Minecraft: the game's bootstrap, which fills the built-in registries before mods start.
package net.minecraft.server;

import java.lang.invoke.MethodHandles;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    /** Loads the classes that register the game's blocks, entity types and sounds. */
    public static void bootStrap() {
        try {
            for (Class<?> registering : List.of(Blocks.class, EntityType.class, SoundEvents.class))
                MethodHandles.lookup().ensureInitialized(registering);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
