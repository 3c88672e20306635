/*
 * Exercises the liquid simulation end to end on a hidden GL context, with input, ticks and
 * rendering going through the client singleton. Each test gets a stone floor with its top at y 2
 * and a wall at x 3 from setUp. tearDown releases the key, clears the client, destroys the level's
 * physics instance and restores the config. Holding use on the wall's west face places one source
 * that emits into the compute system. The particles are then read back from the GPU render
 * buffers, or rendered into an offscreen framebuffer, and checked against the geometry.
 */
package net.draverix.physics.liquid;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.StarterClient;
import net.draverix.physics.liquid.compute.LiquidComputeSystem;
import net.draverix.render.HiddenGlContext;
import net.draverix.render.MainRenderer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL45C;

class LiquidSimulationTest {
    /**
     * A fresh level per test; tearDown needs it to destroy that level's physics instance.
     */
    private ClientLevel level;
    private LocalPlayer player;

    /** A stone floor (top at y 2) and a stone wall at x 3 standing on it. */
    @BeforeEach
    void setUp() {
        // The compute system needs a current GL context before anything is ticked.
        HiddenGlContext.makeCurrent();
        // Clears listeners from earlier tests so that initialisation registers the only tick
        // listener.
        ClientTickEvents.END_CLIENT_TICK.listeners().clear();
        new StarterClient().onInitializeClient();
        ConfigClient.liquidPhysics = true;
        level = new ClientLevel(0, 32);
        for (int x = -20; x <= 20; x++)
            for (int z = -20; z <= 20; z++) level.setBlock(new BlockPos(x, 1, z), Blocks.STONE.defaultBlockState(), 3);
        // The wall spans x 3 to 4, y 2 to 6 and z -3 to 4, which is the box the render check
        // excludes.
        for (int y = 2; y <= 5; y++)
            for (int z = -3; z <= 3; z++) level.setBlock(new BlockPos(3, y, z), Blocks.STONE.defaultBlockState(), 3);
        player = new LocalPlayer();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        Minecraft.getInstance().level = level;
        Minecraft.getInstance().player = player;
        Minecraft.getInstance().screen = null;
    }

    @AfterEach
    void tearDown() {
        Minecraft.getInstance().options.keyUse.setDown(false);
        Minecraft.getInstance().player = null;
        Minecraft.getInstance().hitResult = null;
        Minecraft.getInstance().level = null;
        // The client level is cleared first, and then the instance is destroyed through the saved
        // field.
        PhysicsMod.getInstance(level).destroy();
        ConfigClient.liquidPhysics = false;
        // Restores the default particle cap, since tests may lower it.
        ConfigClient.liquidComputeMaxParticles = 262144;
    }

    @Test
    void rightClickedWallFaceEmitsWaterThatFallsOntoTheFloorAndStaysOutOfTheWall() {
        // The hit is the west face of (3, 3, 0), so emitted water should stay at x below 3.
        Minecraft.getInstance().hitResult = new BlockHitResult(new BlockPos(3, 3, 0), Direction.WEST, false);
        Minecraft.getInstance().options.keyUse.setDown(true);
        for (int tick = 0; tick < 40; tick++) Minecraft.getInstance().tick();

        PhysicsWorld world = PhysicsMod.getInstance(level).getPhysicsWorld();
        assertEquals(1, world.getLiquids().size(), "one right-click, held, places one source");
        LiquidComputeSystem liquid = world.getLiquidComputeSystem();
        // One source emits 16 particles when it is placed and 13 on each of the 40 ticks, which is
        // 16 + 520 = 536.
        assertEquals(16 + 13 * 40, liquid.particleArenaSize(), "16 at placement and 13 a tick");

        float[] particles = renderedParticles(liquid);
        // Each instance holds 8 floats, so the instance count must equal the arena size.
        assertEquals(liquid.particleArenaSize(), particles.length / 8, "every living particle is drawn");
        // Rendered positions are relative to the world offset, so the offset is added back to
        // compare with block coordinates.
        float offsetY = (float) world.getOffset().y;
        int onFloor = 0;
        for (int i = 0; i < particles.length; i += 8) {
            float x = particles[i] + (float) world.getOffset().x;
            float y = particles[i + 1] + offsetY;
            float z = particles[i + 2] + (float) world.getOffset().z;
            assertTrue(y > 2.0F, "above the floor: " + y);
            assertFalse(x > 3.0F && x < 4.0F && y < 6.0F && z > -3.0F && z < 4.0F, "inside the wall: " + x + " " + y + " " + z);
            assertTrue(x < 3.0F, "on the open side of the wall: " + x);
            // Below y 2.5 counts as resting on the floor, whose top is at 2.
            if (y < 2.5F) onFloor++;
        }
        // The length divided by 16 is half the particle count; with 536 particles, more than 268
        // must be on the floor.
        assertTrue(onFloor > particles.length / 16, "most have come down onto the floor: " + onFloor);
        // The nearest pair must stay more than 0.05 apart, a quarter of the 0.2 spacing, or the
        // particles would have collapsed onto each other.
        assertTrue(nearestNeighbour(particles) > 0.05, "the density constraint keeps them apart (spacing 0.2)");
    }

    @Test
    void withLiquidPhysicsOffAPlacedSourceNeitherEmitsNorSounds() {
        Minecraft.getInstance().hitResult = new BlockHitResult(new BlockPos(3, 3, 0), Direction.WEST, false);
        Minecraft.getInstance().options.keyUse.setDown(true);
        // A single tick with use held places the source, and the key is released before the
        // setting changes.
        Minecraft.getInstance().tick();
        Minecraft.getInstance().options.keyUse.setDown(false);
        LiquidComputeSystem liquid = PhysicsMod.getInstance(level).getPhysicsWorld().getLiquidComputeSystem();
        int particles = liquid.particleArenaSize();
        // Turned off only after placement, so the count taken just above already includes the
        // placement burst.
        ConfigClient.liquidPhysics = false;
        Minecraft.getInstance().getSoundManager().played.clear();
        for (int tick = 0; tick < 10; tick++) Minecraft.getInstance().tick();
        assertEquals(particles, liquid.particleArenaSize());
        assertTrue(Minecraft.getInstance().getSoundManager().played.isEmpty());
    }

    @Test
    void theMainRendererDrawsTheParticlesWithTheTranslucentLayer() {
        PhysicsWorld world = PhysicsMod.getInstance(level).getPhysicsWorld();
        // The source is added straight to the world, bypassing input, so that particles exist
        // before rendering.
        world.addLiquid(new LiquidCompute(new WaterController(new BlockPos(0, 4, 0), true, 1)));
        for (int tick = 0; tick < 10; tick++) world.tick();

        // A 64x64 offscreen target is cleared to zero, so any non-zero pixel read back must come
        // from the draw.
        int framebuffer = GL45C.glCreateFramebuffers();
        int color = GL45C.glCreateRenderbuffers();
        GL45C.glNamedRenderbufferStorage(color, GL45C.GL_RGBA8, 64, 64);
        GL45C.glNamedFramebufferRenderbuffer(framebuffer, GL45C.GL_COLOR_ATTACHMENT0, GL45C.GL_RENDERBUFFER, color);
        GL45C.glBindFramebuffer(GL45C.GL_FRAMEBUFFER, framebuffer);
        GL45C.glViewport(0, 0, 64, 64);
        GL45C.glClearColor(0, 0, 0, 0);
        GL45C.glClear(GL45C.GL_COLOR_BUFFER_BIT);

        MainRenderer renderer = new MainRenderer();
        Vec3 camera = new Vec3(0.5, 6, 6);
        renderer.setCameraPosition(camera);
        // Both the renderer and the game camera get the same position, so that camera-relative
        // drawing matches.
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(camera);
        // The view is built with the eye at the origin, looking down toward (0, -3, -5.5) from the
        // camera, which is about (0.5, 3, 0.5) in the world, over the source column.
        renderer.storeViewMatrix(new Matrix4f().lookAt(0, 0, 0, 0, -3, -5.5F, 0, 1, 0));
        renderer.prepareVolumetricSmoke(level, new Matrix4f().perspective((float) Math.toRadians(70), 1, 0.05F, 100));
        renderer.prepareLiquids(level, ChunkSectionLayer.TRANSLUCENT);
        renderer.renderAll(level, ChunkSectionLayer.TRANSLUCENT, null);

        int[] pixels = new int[64 * 64];
        // Each RGBA8 pixel packs into one int, so a value of 0 means a pixel left at the clear
        // colour.
        GL45C.glReadPixels(0, 0, 64, 64, GL45C.GL_RGBA, GL45C.GL_UNSIGNED_BYTE, pixels);
        // GL objects are released before the assertion, so a failure does not leak them.
        GL45C.glBindFramebuffer(GL45C.GL_FRAMEBUFFER, 0);
        GL45C.glDeleteFramebuffers(framebuffer);
        GL45C.glDeleteRenderbuffers(color);
        renderer.destroy();
        int water = 0;
        for (int pixel : pixels) if (pixel != 0) water++;
        assertTrue(water > 0, "particles drawn into the target");
    }

    /**
     * Compares every pair of particles, O(n^2), using the first three floats of each 8-float
     * record. With fewer than two particles, Double.MAX_VALUE is returned.
     */
    private static double nearestNeighbour(float[] particles) {
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i < particles.length; i += 8)
            for (int j = i + 8; j < particles.length; j += 8) {
                double dx = particles[i] - particles[j], dy = particles[i + 1] - particles[j + 1], dz = particles[i + 2] - particles[j + 2];
                nearest = Math.min(nearest, Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
        return nearest;
    }

    /** Position and radius, previous position and packed weight, of the particles drawn. */
    private static float[] renderedParticles(LiquidComputeSystem liquid) {
        // Requests 36 vertices per instance; the indirect command's first field must echo it.
        liquid.prepareRender(36);
        // An indirect draw command of five ints, where the second field is the instance count that
        // sizes the read.
        int[] command = new int[5];
        GL45C.glGetNamedBufferSubData(liquid.indirectDrawBuffer().handle(), 0, command);
        assertEquals(36, command[0]);
        float[] instances = new float[command[1] * 8];
        // A direct buffer in native order matches how GL writes the floats.
        ByteBuffer bytes = ByteBuffer.allocateDirect(instances.length * 4).order(ByteOrder.nativeOrder());
        GL45C.glGetNamedBufferSubData(liquid.renderInstanceBuffer().handle(), 0, bytes);
        bytes.asFloatBuffer().get(instances);
        return instances;
    }
}
