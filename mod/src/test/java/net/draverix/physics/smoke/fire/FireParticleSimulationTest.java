/*
 * Checks the fire particle simulation a PhysicsWorld runs over a stone floor that holds three fire
 * blocks. The first test ticks once and needs every particle type's pool to be filled, with soul
 * fire and wall-side faces marked. A second tick must then move a spark and remove one that was
 * moved into the floor. The second test clears the pools, writes one spark by hand and reads back
 * the instance record that fillInstances lays out in native memory, offset by offset.
 */
package net.draverix.physics.smoke.fire;

import static org.junit.jupiter.api.Assertions.*;

import net.draverix.physics.PhysicsWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

class FireParticleSimulationTest {
    /** A stone floor at y 0 with a fire at (0, 1, 0), a soul fire at (4, 1, 0), and a fire on the side of a wall at (8, 1, 0). */
    private static PhysicsWorld world() {
        // The floor spans x from -2 to 10 and z from -2 to 2, so it reaches under all three fires
        // and the wall block at x 9.
        ClientLevel level = new ClientLevel(0, 16);
        for (int x = -2; x <= 10; x++)
            for (int z = -2; z <= 2; z++)
                level.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 1, 0), Blocks.FIRE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(4, 1, 0), Blocks.SOUL_FIRE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(9, 1, 0), Blocks.STONE.defaultBlockState(), 3);
        // The fire at x 8 carries the EAST property because the stone at (9, 1, 0) stands east of
        // it, which gives the wall-side face the first test looks for.
        level.setBlock(new BlockPos(8, 1, 0), Blocks.FIRE.defaultBlockState().setValue(
                net.minecraft.world.level.block.state.properties.BlockStateProperties.EAST, true), 3);
        // The main camera is placed before the PhysicsWorld is built, at the same spot the render
        // tests use.
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(new Vec3(4, 3, -6));
        return new PhysicsWorld(level);
    }

    @Test
    void fireFacesSpawnParticlesThatMoveAndDieInSolidBlocks() {
        PhysicsWorld world = world();
        world.tick();
        FireParticleSimulation fire = world.getSmokeDomain().getFireParticles();
        // Every FireParticleType must have spawned at least one particle after a single tick, and
        // the type's name is the failure message.
        for (FireParticleType type : FireParticleType.values()) assertTrue(fire.particleCount(type) > 0, type.name());
        FireParticlePool flames = fire.pool(FireParticleType.FLAMES);
        boolean soul = false, east = false;
        for (int i = 0; i < flames.size; i++) {
            // A flame counts as soul fire when it lies between x 3 and 5, around the soul fire at
            // x 4, and has bit 4 of its flags set.
            soul |= flames.x[i] > 3 && flames.x[i] < 5 && (flames.flags[i] & 4) != 0;
            // A normal of -1 on x is a face pointing west, away from the wall block east of the
            // fire at x 8.
            east |= flames.normalX[i] == -1;
        }
        assertTrue(soul, "soul fire flagged");
        assertTrue(east, "a face on the wall side");

        FireParticlePool sparks = fire.pool(FireParticleType.SPARKS);
        // Particles are tracked by seed rather than by index, so the test does not rely on a spark
        // keeping its slot across the next tick.
        int movedSeed = sparks.seed[0];
        double startY = sparks.y[0];
        int buriedSeed = sparks.seed[1];
        // Spark 1 is moved to (0.5, 0.5, 0.5), the middle of the stone block at (0, 0, 0), so the
        // next tick must remove it.
        sparks.x[1] = 0.5;
        sparks.y[1] = 0.5;
        sparks.z[1] = 0.5;
        world.tick();
        boolean moved = false;
        for (int i = 0; i < sparks.size; i++) {
            assertNotEquals(buriedSeed, sparks.seed[i], "killed inside the floor");
            // The spark with the first seed has moved if its y differs from the value read before
            // the tick.
            if (sparks.seed[i] == movedSeed) moved = sparks.y[i] != startY;
        }
        assertTrue(moved);
    }

    @Test
    void instanceRecordOfOneParticle() {
        PhysicsWorld world = world();
        world.tick();
        FireParticleSimulation fire = world.getSmokeDomain().getFireParticles();
        // The pools are emptied first so that the added spark is the only instance fillInstances
        // can write.
        fire.clearParticles();
        FireParticlePool pool = fire.pool(FireParticleType.SPARKS);
        int i = pool.add();
        pool.x[i] = 10;
        pool.y[i] = 5;
        pool.z[i] = -2;
        pool.sizeX[i] = 0.25F;
        pool.alpha[i] = 0.5F;
        pool.fuel[i] = 0.75F;
        pool.normalY[i] = 1;
        // Bit 8 is the mob-fire bit according to the assertions below: it scales the size and is
        // left out of the written flags, which become 1.
        pool.flags[i] = 1 | 8;
        // syncPrevious makes the previous state equal to the current one, so the partial tick 0.5
        // gives the same interpolated values as the current ones.
        pool.syncPrevious(i);
        // One INSTANCE_STRIDE is enough room because exactly one particle is written.
        long address = MemoryUtil.nmemAlloc(FireParticleSimulation.INSTANCE_STRIDE);
        try {
            // Positions are written relative to the camera, so (10, 5, -2) minus (8, 4, 0) gives
            // the (2, 1, -2) checked at offsets 0, 4 and 8.
            assertEquals(1, fire.fillInstances(FireParticleType.SPARKS, new Vec3(8, 4, 0), 0.5F, address));
            assertEquals(2F, MemoryUtil.memGetFloat(address));
            assertEquals(1F, MemoryUtil.memGetFloat(address + 4));
            assertEquals(-2F, MemoryUtil.memGetFloat(address + 8));
            assertEquals(0.25F * 1.31F, MemoryUtil.memGetFloat(address + 12), "mob fire particles are scaled");
            assertEquals(0.5F, MemoryUtil.memGetFloat(address + 24));
            assertEquals(1F, MemoryUtil.memGetFloat(address + 68), "flags without the mob bit");
            assertEquals(0.75F, MemoryUtil.memGetFloat(address + 72));
            assertEquals(1F, MemoryUtil.memGetFloat(address + 84));
            assertEquals(2F, MemoryUtil.memGetFloat(address + 92), "shader id of sparks");
        } finally {
            MemoryUtil.nmemFree(address);
        }
    }
}
