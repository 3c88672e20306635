/*
 * Checks that block changes on a client level reach the smoke simulation. A fire placed after the
 * physics world has started begins to smoke, filling the space above it clears that smoke, and two
 * fires placed in one tick through the same mutable position both smoke. The anonymous subclass
 * sends sendBlockUpdated into the mixin's handler, so the setBlock calls in these tests can reach
 * the physics world without a mixin runtime.
 */
package net.draverix.mixins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draverix.config.ConfigClient;
import net.draverix.config.SmokeMode;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.smoke.SmokeDomain;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class MixinClientLevelTest {
    /** No mixin runtime here: the level's block changes run the handler as the injection would. */
    private final MixinClientLevel level = new MixinClientLevel() {
        @Override
        public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
            physicsmod$blockUpdated(pos, oldState, newState, flags, new CallbackInfo("sendBlockUpdated", false));
        }
    };

    @AfterEach
    void forget() {
        // Destroys this level's PhysicsMod instance so the next test builds a new one, and sets
        // smokeFire back to 0.3 after the tests raised it to 1.
        PhysicsMod.getInstance(level).destroy();
        ConfigClient.smokeFire = 0.3f;
    }

    @Test
    void aFireLitAfterLoadSmokesAndABlockPlacedOverSmokeStopsIt() {
        // A 5 by 5 stone floor at y 0 lies under the fire spot at (0, 1, 0).
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                level.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(new Vec3(0.5, 2, -3));
        ConfigClient.smokeMode = SmokeMode.PIXELATED;
        ConfigClient.smokeFire = 1;
        PhysicsWorld world = PhysicsMod.getInstance(level).getPhysicsWorld();
        // This first tick runs with no fire, so the count starts at 0.
        world.tick();
        SmokeDomain smoke = world.getSmokeDomain();
        assertEquals(0, smoke.particleCount());

        // The fire is placed only after the world has ticked, so only the block-update path can
        // report it.
        level.setBlock(new BlockPos(0, 1, 0), Blocks.FIRE.defaultBlockState(), 3);
        for (int tick = 0; tick < 5; tick++) world.tick();
        assertTrue(smoke.particleCount() > 0, "the fire lit after load smokes");

        level.setBlock(new BlockPos(0, 1, 0), Blocks.AIR.defaultBlockState(), 3);
        // Air first puts the fire out, then stone fills y 1 to 7 over the fire spot, where the
        // smoke has risen.
        for (int y = 1; y < 8; y++) level.setBlock(new BlockPos(0, y, 0), Blocks.STONE.defaultBlockState(), 3);
        // One tick is enough to clear every particle inside the new blocks.
        world.tick();
        assertEquals(0, smoke.particleCount(), "put out, and the smoke inside the placed blocks is gone");
    }

    @Test
    void twoFiresLitInOneTickThroughOneReusedPositionBothSmoke() {
        // The floor spans x -12 to 4, under both fire spots and the camera.
        for (int x = -12; x <= 4; x++)
            for (int z = -2; z <= 2; z++)
                level.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(new Vec3(-4, 2, -3));
        ConfigClient.smokeMode = SmokeMode.PIXELATED;
        ConfigClient.smokeFire = 1;
        PhysicsWorld world = PhysicsMod.getInstance(level).getPhysicsWorld();
        world.tick();
        // One MutableBlockPos is reused for both fires, so the test passes only if each update
        // keeps its own position rather than the shared object, which the second set call changes.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        level.setBlock(pos.set(-10, 1, 0), Blocks.FIRE.defaultBlockState(), 3);
        level.setBlock(pos.set(2, 1, 0), Blocks.FIRE.defaultBlockState(), 3);
        for (int tick = 0; tick < 5; tick++) world.tick();

        SmokeDomain smoke = world.getSmokeDomain();
        // Each record takes 48 bytes, and the float at byte offset 32 is read as an x coordinate
        // relative to the world offset.
        long records = MemoryUtil.nmemAlloc(smoke.particleCount() * 48L);
        boolean[] smoking = new boolean[2];
        try {
            // fillInstances returns the number of records it wrote, and they are scanned from the
            // last one back.
            for (int i = smoke.fillInstances(Vec3.ZERO, records) - 1; i >= 0; i--) {
                double x = MemoryUtil.memGetFloat(records + i * 48L + 32) + world.getOffset().x;
                // The fire at x -10 has its centre at -9.5 and the one at x 2 at 2.5; smoke within
                // 2 blocks of a centre is credited to that fire.
                if (Math.abs(x + 9.5) < 2) smoking[0] = true;
                if (Math.abs(x - 2.5) < 2) smoking[1] = true;
            }
        } finally {
            MemoryUtil.nmemFree(records);
        }
        assertTrue(smoking[0] && smoking[1], "both fires smoke");
    }
}
