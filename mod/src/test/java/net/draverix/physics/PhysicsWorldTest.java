/*
 * Drives the client through its end-of-tick listener to check the lifecycle of the per-level
 * physics instance. After the first tick with a level set, exactly one PhysicsMod exists for that
 * level, and its world holds the level and a smoke domain. A fire placed and reported through
 * blockUpdate gives one smoke particle on the next tick. Clearing the client level and ticking
 * again drops the instance and its smoke domain.
 */
package net.draverix.physics;

import static org.junit.jupiter.api.Assertions.*;

import net.draverix.config.ConfigClient;
import net.draverix.config.SmokeMode;
import net.draverix.physics.smoke.SmokeDomain;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class PhysicsWorldTest {
    @Test
    void clientTickRunsOneWorldPerLevelWhichSeesBlockUpdatesAndIsDestroyedWhenTheClientLeavesIt() {
        // onInitializeClient registers the tick listener; clearing first keeps listeners
        // registered by earlier runs from firing as well.
        ClientTickEvents.END_CLIENT_TICK.listeners().clear();
        new StarterClient().onInitializeClient();
        // Volumetric mode with a fire rate of 1 is what makes the single fire below yield exactly
        // one particle.
        ConfigClient.smokeMode = SmokeMode.VOLUMETRIC;
        ConfigClient.smokeFire = 1;
        ClientLevel level = new ClientLevel(0, 16);
        level.setBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState(), 3);
        Minecraft.getInstance().level = level;
        // The instance and its world are created by this first tick.
        Minecraft.getInstance().tick();

        PhysicsMod mod = PhysicsMod.getInstance(level);
        assertSame(mod, PhysicsMod.getInstance(level));
        // A different level object gets its own instance, even when it is built the same way.
        assertNotSame(mod, PhysicsMod.getInstance(new ClientLevel(0, 16)));
        PhysicsWorld world = mod.getPhysicsWorld();
        assertSame(level, world.getLevel());
        SmokeDomain smoke = world.getSmokeDomain();
        assertNotNull(smoke);

        BlockPos fire = new BlockPos(3, 1, 3);
        level.setBlock(fire, Blocks.FIRE.defaultBlockState(), 3);
        // The world has to be told of the change for the fire to be seen on the next tick.
        world.blockUpdate(fire);
        Minecraft.getInstance().tick();
        assertEquals(1, smoke.particleCount());

        Minecraft.getInstance().level = null;
        Minecraft.getInstance().tick();
        assertFalse(PhysicsMod.getInstances().containsValue(mod), "the client left the level");
        assertNull(world.getSmokeDomain());
        // Puts the two smoke settings back to the values other tests start from.
        ConfigClient.smokeMode = SmokeMode.PIXELATED;
        ConfigClient.smokeFire = 0.3f;
    }
}
