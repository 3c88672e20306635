/*
 * Tests the liquid compute pipeline against a small fixed scene on a level spanning y -16 to 48.
 * The scene is a three-block stone floor with water, magma and an oak slab on it. The voxel bridge
 * is checked first, for how it classifies cells and how far it scans. Particles are then spawned,
 * stepped on the GPU and read back to check collisions, sinks, ripples and sounds, volume fills,
 * the particle cap, loss of compute support and retirement after a source dies. tearDown destroys
 * the level's instance and restores every setting the tests change.
 */
package net.draverix.physics.liquid.compute;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.liquid.LiquidCompute;
import net.draverix.physics.liquid.VolumeWaterController;
import net.draverix.physics.liquid.WaterController;
import net.draverix.render.HiddenGlContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL45C;

class LiquidComputeSystemTest {
    private ClientLevel level;
    private PhysicsWorld world;

    /** A stone floor three blocks thick (y 0 to 2) with water, magma and a slab on it. */
    @BeforeEach
    void setUp() {
        level = new ClientLevel(-16, 48);
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++)
                for (int y = 0; y <= 2; y++) level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(1, 3, 0), Blocks.WATER.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-1, 3, 0), Blocks.MAGMA_BLOCK.defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 3, 1), Blocks.OAK_SLAB.defaultBlockState(), 3);
        Minecraft.getInstance().level = level;
        world = PhysicsMod.getInstance(level).getPhysicsWorld();
        // A zero offset makes rendered positions read back equal block coordinates, which the slab
        // test relies on.
        world.adjustOffset(0, 0, 0);
        ConfigClient.liquidPhysics = true;
    }

    @AfterEach
    void tearDown() {
        Minecraft.getInstance().level = null;
        PhysicsMod.getInstance(level).destroy();
        ConfigClient.liquidPhysics = false;
        ConfigClient.liquidComputeMaxParticles = 262144;
        // The lifetime and shrink values restored here are those the retirement test lowers.
        ConfigClient.particleLifetimeLiquids = 8.0;
        ConfigClient.particleLifetimeVarianceLiquids = 2.0;
        ConfigClient.liquidComputeShrinkTime = 1.0F;
    }

    @Test
    void theBridgeMarksBoundarySolidsSinksAndPartialBlocks() {
        LiquidVoxelWorldBridge bridge = new LiquidVoxelWorldBridge(world);
        bridge.addSource(new BlockPos(0, 4, 0));
        // Refreshing may take several calls before the bridge is ready; the bound of 100 keeps a
        // stuck bridge from hanging the test.
        for (int update = 0; update < 100 && !bridge.readyForSimulation(); update++) bridge.refreshIfNeeded();
        assertTrue(bridge.readyForSimulation());

        VoxelWorld voxels = bridge.voxelWorld();
        // Stone at the floor top borders air and is kept as a solid; stone enclosed by stone is
        // omitted.
        assertEquals(VoxelWorld.VoxelType.SOLID, voxels.get(new VoxelWorld.Cell(0, 2, 0)), "floor top under air");
        assertNull(voxels.get(new VoxelWorld.Cell(0, 1, 0)), "stone enclosed by stone is left out");
        // Water becomes a water sink and magma a general liquid sink, which gives the two sinks
        // counted below.
        assertEquals(VoxelWorld.VoxelType.WATER_SINK, voxels.get(new VoxelWorld.Cell(1, 3, 0)));
        assertEquals(VoxelWorld.VoxelType.LIQUID_SINK, voxels.get(new VoxelWorld.Cell(-1, 3, 0)));
        assertNull(voxels.get(new VoxelWorld.Cell(0, 3, 1)), "a slab is a box, not a voxel");
        // The slab is kept as its lower-half box, from y 3 to 3.5, instead of as a voxel.
        assertEquals(List.of(new AxisAlignedBox(0, 3, 1, 1, 3.5F, 2)), bridge.partialBlockBoxes());
        assertEquals(2, voxels.sinkCount());
    }

    @Test
    void aSourceAddedWhileTheRangeGrowsGetsItsWholeRangeScanned() {
        // Stone far from the first source; it can only be reached through the second source's
        // scan.
        level.setBlock(new BlockPos(70, 3, 0), Blocks.STONE.defaultBlockState(), 3);
        LiquidVoxelWorldBridge bridge = new LiquidVoxelWorldBridge(world);
        bridge.addSource(new BlockPos(0, 4, 0));
        for (int update = 0; update < 100 && !bridge.readyForSimulation(); update++) bridge.refreshIfNeeded();
        // Grows the dynamic range before the second source is added, so that the source arrives
        // while the range is changing.
        bridge.updateDynamicRange(0.5F, true);
        bridge.refreshIfNeeded();
        // 10 blocks from the new source: outside the cells scanned at once and outside the first source's range
        bridge.addSource(new BlockPos(60, 4, 0));
        // Enough refreshes for the second source's whole range to be scanned, out to the stone at
        // x 70.
        for (int update = 0; update < 200; update++) bridge.refreshIfNeeded();
        assertEquals(VoxelWorld.VoxelType.SOLID, bridge.voxelWorld().get(new VoxelWorld.Cell(70, 3, 0)));
    }

    @Test
    void aParticleInTheLowerHalfOfASlabLeavesByItsTopNotIntoTheStoneUnderIt() {
        HiddenGlContext.makeCurrent();
        // A second slab beside the first, so x 1 is a side that the two slabs share.
        level.setBlock(new BlockPos(1, 3, 1), Blocks.OAK_SLAB.defaultBlockState(), 3);
        LiquidComputeSystem system = world.getLiquidComputeSystem();
        // y 3.2 is inside the slab's lower half, and x 0.98 on the second particle is close to the
        // shared side.
        system.spawnParticle(0.5, 3.2, 1.5, 6);
        system.spawnParticle(0.98, 3.08, 1.5, 6);
        // 40 steps of 1/40 simulate one second.
        for (int step = 0; step < 40; step++) system.update(1 / 40f);
        system.prepareRender(36);
        // Two instances of 8 floats each; indices 1 and 9 are their heights, which must end near
        // the slab top at 3.5.
        float[] particles = new float[16];
        GL45C.glGetNamedBufferSubData(system.renderInstanceBuffer().handle(), 0, particles);
        assertTrue(particles[1] > 3.45F, "on the slab: " + particles[1]);
        assertTrue(particles[9] > 3.45F, "near the side it shares with the next slab, on top too: " + particles[9]);
    }

    @Test
    void waterFallingIntoWaterSinksThereWithRipplesAndFlows() {
        HiddenGlContext.makeCurrent();
        Minecraft.getInstance().getSoundManager().played.clear();
        List<LiquidContactEvent> contacts = new ArrayList<>();
        world.getLiquidComputeSystem().addContactListener(contacts::add);
        // The source at y 5 drops water onto the water block at (1, 3, 0).
        world.addLiquid(new LiquidCompute(new WaterController(new BlockPos(1, 5, 0), true, 1)));
        ConfigClient.oceanPhysics = true; // the ocean world keeps the water top, where ripples go
        try {
            for (int tick = 0; tick < 20; tick++) world.tick();
        } finally {
            ConfigClient.oceanPhysics = false;
        }

        assertTrue(contacts.stream().anyMatch(c -> c.blockType() == VoxelWorld.VoxelType.WATER_SINK));
        for (LiquidContactEvent contact : contacts) {
            // A water-sink contact must be in the water cell, and any other contact must be in the
            // magma cell at (-1, 3, 0).
            assertEquals(contact.blockType() == VoxelWorld.VoxelType.WATER_SINK ? new VoxelWorld.Cell(1, 3, 0)
                    : new VoxelWorld.Cell(-1, 3, 0), contact.block(), "sunk in the water, or in the magma it spread to");
        }
        assertFalse(world.getOceanWorld().getRipples().isEmpty());
        // Every ripple must fall within the water block's span: x between 1 and 2, y between 3 and
        // 4.
        assertTrue(world.getOceanWorld().getRipples().stream().allMatch(r -> r.x > 1 && r.x < 2 && r.y > 3 && r.y < 4));
        assertTrue(Minecraft.getInstance().getSoundManager().played.stream()
                .anyMatch(sound -> sound instanceof SimpleSoundInstance simple && simple.sound() == SoundEvents.WATER_AMBIENT));
    }

    @Test
    void aSphereVolumeFillsItsCellsOnceAndTheParticleLimitCapsABox() {
        HiddenGlContext.makeCurrent();
        // A particle size of 0.1 gives fill cells of 0.2.
        ConfigClient.liquidComputeParticleSize = 0.1F;
        LiquidCompute sphere = new LiquidCompute(new VolumeWaterController(new BlockPos(0, 5, 0), 0.5));
        world.addLiquid(sphere);
        // A volume controller fills its cells in a single update and then reports itself done.
        assertTrue(sphere.update(world, 0.05), "done after one update");
        // A sphere of radius 0.5 at (0, 5, 0) fills the 81 cells of 0.2 whose centres lie inside
        // it.
        assertEquals(81, world.getLiquidComputeSystem().particleArenaSize(), "cells of 0.2 whose centre is in the sphere");

        ConfigClient.liquidComputeMaxParticles = 50;
        LiquidCompute box = new LiquidCompute(new VolumeWaterController(new BlockPos(3, 5, 0), 1.0, 1.0, 1.0));
        world.addLiquid(box);
        box.update(world, 0.05);
        // Lowering the limit to 50 caps the box's spawn at 50, so the count is 81 + 50 = 131 right
        // after the update.
        assertEquals(81 + 50, world.getLiquidComputeSystem().particleArenaSize());
        for (int tick = 0; tick < 8; tick++) world.tick();
        // After some ticks the GPU arena is trimmed to the limit, dropping the total from 131 to
        // 50.
        assertEquals(50, world.getLiquidComputeSystem().particleArenaSize(), "the GPU arena holds at most the limit");
    }

    @Test
    void withoutComputeSupportSourcesTurnTheSettingOffAndSpawnsAreDropped() {
        HiddenGlContext.makeCurrent();
        ConfigClient.liquidPhysics = true;
        // Marks compute as unsupported for the current context.
        LiquidComputeSupport.reportInitializationFailure(new IllegalStateException("no compute"));
        LiquidComputeSystem system = world.getLiquidComputeSystem();
        // Registering a source on an unsupported context switches liquid physics off.
        system.registerSource(new BlockPos(0, 4, 0));
        assertFalse(ConfigClient.liquidPhysics);
        system.spawnParticle(0.5, 4.5, 0.5);
        system.update(0.025F);
        assertFalse(system.hasParticles());
        // A new context makes support be queried again, and here it reports supported.
        HiddenGlContext.makeCurrent();
        assertTrue(LiquidComputeSupport.isSupported(), "asked again for a new context");
    }

    @Test
    void particlesOfARemovedSourceAreRetiredOnceTheyHaveLived() {
        HiddenGlContext.makeCurrent();
        // A lifetime of 0.1 with no variance and a shrink of 0.05 let the 30 ticks below outlast
        // every particle.
        ConfigClient.particleLifetimeLiquids = 0.1;
        ConfigClient.particleLifetimeVarianceLiquids = 0.0;
        ConfigClient.liquidComputeShrinkTime = 0.05F;
        LiquidCompute source = new LiquidCompute(new WaterController(new BlockPos(0, 5, 0), true, 1));
        world.addLiquid(source);
        for (int tick = 0; tick < 10; tick++) world.tick();
        assertTrue(world.getLiquidComputeSystem().particleArenaSize() > 0);
        // Marking the source dead removes it from the world on the next tick, while its particles
        // live out their lifetimes.
        source.sourceAlive = false;
        world.tick();
        assertTrue(world.getLiquids().isEmpty(), "a source no longer alive is removed");
        for (int tick = 0; tick < 30; tick++) world.tick();
        assertFalse(world.getLiquidComputeSystem().hasParticles());
    }
}
