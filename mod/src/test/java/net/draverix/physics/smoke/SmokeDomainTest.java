/*
 * Checks smoke particles against a small level: a stone floor, one fire in the open, one under a
 * stone roof, and a water block. Setup turns wind on, sets volumetric mode with fire smoke at 0 so
 * only the particles the tests spawn exist, and ticks the world once; tearDown puts the smoke
 * mode, fire rate, particle limit and wind rotation back. Tests cover rising and despawning, wind
 * drift, range and limit rules, switching modes and the pixelated instance layout.
 */
package net.draverix.physics.smoke;

import static org.junit.jupiter.api.Assertions.*;

import net.draverix.config.ConfigClient;
import net.draverix.config.SmokeMode;
import net.draverix.physics.PhysicsWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SmokeDomainTest {
    private ClientLevel level;
    private PhysicsWorld world;

    /** A stone floor at y 0, a fire under the open sky at (0, 1, 0), a fire under a stone ceiling at y 4 around (8, 1, 0), water at (0, 1, 4). */
    @BeforeEach
    void setUp() {
        ConfigClient.windPhysics = true;
        level = new ClientLevel(0, 32);
        for (int x = -4; x <= 12; x++)
            for (int z = -4; z <= 4; z++)
                level.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
        for (int x = 6; x <= 10; x++)
            for (int z = -2; z <= 2; z++)
                level.setBlock(new BlockPos(x, 4, z), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 1, 0), Blocks.FIRE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(8, 1, 0), Blocks.FIRE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 1, 4), Blocks.WATER.defaultBlockState(), 3);
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(new Vec3(4, 2, -3));
        ConfigClient.smokeMode = SmokeMode.VOLUMETRIC;
        // Fires emit no smoke with this at 0.
        ConfigClient.smokeFire = 0;
        world = new PhysicsWorld(level);
        world.tick();
    }

    @AfterEach
    void tearDown() {
        ConfigClient.smokeMode = SmokeMode.PIXELATED;
        ConfigClient.smokeFire = 0.3f;
        ConfigClient.smokeParticleLimit = 2000;
        ConfigClient.fftOcean.windRotationDegrees = 122;
    }

    private SmokeParticle spawn(double x, double y, double z) {
        // The cast exposes allParticles, where the newest particle is last.
        SmokeParticleDomain domain = (SmokeParticleDomain) world.getSmokeDomain();
        domain.spawnParticle(x, y, z, 1, false);
        return domain.allParticles.getLast();
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) world.tick();
    }

    @Test
    void fireSmokeRisesStopsUnderTheCeilingAndDespawnsInTheOpen() {
        // With the rate at 1, one tick makes two particles for the two fires; back at 0 and
        // cleared, a tick makes none.
        ConfigClient.smokeFire = 1;
        world.tick();
        assertEquals(2, world.getSmokeDomain().particleCount());
        ConfigClient.smokeFire = 0;
        world.getSmokeDomain().clearParticles();
        world.tick();
        assertEquals(0, world.getSmokeDomain().particleCount());

        SmokeParticle open = spawn(0.5, 1.6, 0.5);
        SmokeParticle covered = spawn(8.5, 1.6, 0.5);
        ticks(10);
        // Particle coordinates are relative to the world offset, so offset.y is added to get world
        // height.
        assertTrue(open.y + world.getOffset().y > 2, "rises");
        assertTrue(open.airDespawn);
        assertFalse(covered.airDespawn);
        ticks(40);
        // The roof's underside is at y 4, so the particle must end just under it: for radius 0.25
        // its centre lies between 3.24 and 3.751.
        assertTrue(covered.y + world.getOffset().y > 3.5 - covered.collisionRadius - 0.01);
        assertTrue(covered.y + world.getOffset().y < 4 - covered.collisionRadius + 0.001, "held under the ceiling");
        ticks(100);
        // After 150 ticks in all, only the covered particle is left.
        assertEquals(1, world.getSmokeDomain().particleCount(), "the open-air particle is gone");
    }

    @Test
    void smokeDriftsWithTheRainLevelsWindNotInACalm() {
        // Wind rotation 0 makes the rain wind's drift show as positive x.
        ConfigClient.fftOcean.windRotationDegrees = 0;
        SmokeParticle calm = spawn(8.5, 1.6, 0.5);
        double startX = calm.x;
        ticks(10);
        double calmDrift = calm.x - startX;
        level.setRainLevel(1);
        SmokeParticle rain = spawn(8.5, 1.6, 0.5);
        startX = rain.x;
        ticks(10);
        assertTrue(rain.x - startX > 0.2, "rain's wind along the waves: " + (rain.x - startX));
        // The calm drift must be under a third of the rain drift, for example under 0.1 when rain
        // moves it 0.3.
        assertTrue(calmDrift < (rain.x - startX) / 3, "a light breeze in clear weather: " + calmDrift);
    }

    @Test
    void smokeBelowTheLevelOrOutOfRangeDespawns() {
        // A particle below the floor is flagged for air despawn after one tick; of it and one
        // spawned at (200, 10, 200), only one remains after the next tick.
        SmokeParticle low = spawn(20.5, -3, 20.5);
        ticks(1);
        assertTrue(low.airDespawn);
        spawn(200, 10, 200);
        ticks(1);
        assertEquals(1, world.getSmokeDomain().particleCount());
    }

    @Test
    void particleLimitHolds() {
        ConfigClient.smokeParticleLimit = 5;
        // Twenty spawns with a limit of 5 leave exactly 5.
        for (int i = 0; i < 20; i++) spawn(8.5, 2, 0.5);
        assertEquals(5, world.getSmokeDomain().particleCount());
    }

    @Test
    void modeSwitchAndPixelatedSpawnRules() {
        assertEquals(SmokeDomainVolumetric.class, world.getSmokeDomain().getClass());
        // A mode change takes effect on the next tick, which swaps in a domain of the new class.
        ConfigClient.smokeMode = SmokeMode.PIXELATED;
        world.tick();
        SmokeDomain pixelated = world.getSmokeDomain();
        assertInstanceOf(SmokeDomainPixelated.class, pixelated);
        // The pixelated domain refuses spawns in water, in an unloaded chunk and inside the stone
        // floor, and accepts one in the air above the floor under the roof.
        pixelated.spawnParticle(0.5, 1.5, 4.5, 1, false);
        assertEquals(0, pixelated.particleCount(), "in water");
        pixelated.spawnParticle(500.5, 1.5, 0.5, 1, false);
        assertEquals(0, pixelated.particleCount(), "unloaded chunk");
        pixelated.spawnParticle(0.5, 0.5, 0.5, 1, false);
        assertEquals(0, pixelated.particleCount(), "inside a block");
        pixelated.spawnParticle(8.5, 2, 0.5, 1, false);
        assertEquals(1, pixelated.particleCount());
        ConfigClient.smokeMode = SmokeMode.OFF;
        world.tick();
        world.getSmokeDomain().spawnParticle(8.5, 2, 0.5, 1, false);
        assertEquals(0, world.getSmokeDomain().particleCount(), "smoke off");
    }

    @Test
    void pixelatedInstanceRecordsAndSpritesBackToFront() {
        ConfigClient.smokeMode = SmokeMode.PIXELATED;
        world.tick();
        SmokeDomainPixelated domain = (SmokeDomainPixelated) world.getSmokeDomain();
        domain.spawnParticle(8.5, 2, -1.5, 1, false);
        domain.spawnParticle(8.5, 2, 1.5, 1, false);
        // The second spawn, at z 1.5, is nearer the camera at z 5.
        SmokeParticle near = domain.allParticles.get(1);
        Vec3 camera = new Vec3(8.5, 2, 5);
        // Each sprite record is 48 bytes; with an identity matrix the float at byte 8 is z minus
        // the camera's z: -1.5 - 5 = -6.5 for the far particle and 1.5 - 5 = -3.5 for the near
        // one, so records run back to front.
        java.nio.ByteBuffer sprites = java.nio.ByteBuffer.allocate(2 * 48).order(java.nio.ByteOrder.nativeOrder());
        assertEquals(2, domain.fillSpriteInstances(camera, new org.joml.Matrix4f(), sprites));
        assertEquals(-6.5f, sprites.getFloat(8), 1e-4, "the far particle first");
        assertEquals(-3.5f, sprites.getFloat(48 + 8), 1e-4);

        long address = org.lwjgl.system.MemoryUtil.nmemAlloc(2 * 48);
        try {
            assertEquals(2, domain.fillInstances(camera, address));
            // The second record belongs to the near particle: its id's lowest and next byte as
            // floats at 0 and 4, its stored z at 24, y at 36 and averaged density at 44.
            long record = address + 48;
            assertEquals(near.id & 255, org.lwjgl.system.MemoryUtil.memGetFloat(record));
            assertEquals((near.id >> 8) & 255, org.lwjgl.system.MemoryUtil.memGetFloat(record + 4));
            assertEquals((float) near.z, org.lwjgl.system.MemoryUtil.memGetFloat(record + 24));
            assertEquals((float) near.y, org.lwjgl.system.MemoryUtil.memGetFloat(record + 36));
            assertEquals(near.averagedDensity, org.lwjgl.system.MemoryUtil.memGetFloat(record + 44));
        } finally {
            // The native block is freed in finally even if an assertion fails.
            org.lwjgl.system.MemoryUtil.nmemFree(address);
        }
    }
}
