/*
 * Tests the particle-engine mixin's crack and destroy handlers, which replace vanilla block
 * particles with physics fragments. One fragment is followed through the PhysX world to rest, to
 * its draw in the chunk pass, and to its despawn. The mixin is built without a mixin runtime by
 * setting its level and random fields through reflection. frame() runs the level renderer's
 * handlers in frame order: view matrix, chunk linking, matrices, then the opaque group's solid
 * draw. Block rules in ConfigBlocks and client flags decide whether the vanilla callback is
 * cancelled, and these shared values are reset after each test.
 */
package net.draverix.mixins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.draverix.config.ConfigBlocks;
import net.draverix.config.ConfigClient;
import net.draverix.physics.IRigidBody;
import net.draverix.physics.PhysicsEntity;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.settings.blocks.BlockPhysicsType;
import net.draverix.physics.settings.blocks.BlockSetting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPassLayouts;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import physx.physics.PxRigidDynamic;

class MixinParticleEngineTest {
    /**
     * The engine, the physics world and frame() all use this one level; its PhysicsMod instance is
     * destroyed after each test.
     */
    private final ClientLevel level = new ClientLevel(0, 64);
    /**
     * The position that is cracked or broken; stone is placed there only by the tests that need
     * it.
     */
    private final BlockPos stone = new BlockPos(0, 10, 0);

    /** No mixin runtime here: the mixin's shadows are set as the target would hold them. */
    private MixinParticleEngine engine() throws Exception {
        MixinParticleEngine engine = new MixinParticleEngine();
        for (String[] field : new String[][] {{"level", null}, {"random", null}}) {
            Field f = MixinParticleEngine.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            // The field named level gets the test's level, and random gets a new RandomSource; the
            // second entry of each pair is not read.
            f.set(engine, field[0].equals("level") ? level : RandomSource.create());
        }
        return engine;
    }

    @AfterEach
    void forget() {
        // Block rules, the vanilla particle flag and the extractor's level are shared, so each is
        // reset here.
        ConfigBlocks.customizedBlocks.clear();
        ConfigClient.minecraftBlockBreakParticles = true;
        Minecraft.getInstance().levelExtractor.level = null;
        PhysicsMod.getInstance(level).destroy();
    }

    /** One frame through the level renderer's hooks and the chunk path without Sodium; returns the opaque group's pass. */
    private RenderPass frame() throws Exception {
        Minecraft.getInstance().levelExtractor.level = level;
        CameraRenderState camera = new CameraRenderState();
        camera.pos = Minecraft.getInstance().gameRenderer.mainCamera().position();
        MixinLevelRenderer renderer = new MixinLevelRenderer();
        MixinChunkSectionsToRender chunks = new MixinChunkSectionsToRender();
        // The camera handed to the view-matrix handler holds the main camera's position; the later
        // handlers run after it in the order a frame calls them.
        handler(MixinLevelRenderer.class, "physicsmod$grabViewMatrix").invoke(renderer, null, false, camera, null, false, null);
        handler(MixinLevelRenderer.class, "physicsmod$linkChunkRenders").invoke(renderer, null, false, new CallbackInfoReturnable<>("prepareChunkRenders", false, chunks));
        handler(MixinLevelRenderer.class, "physicsmod$setMatrices").invoke(renderer, null, null, null, null, false, null);
        RenderTarget target = new RenderTarget(16, 16);
        // A 16 by 16 target gives the pass a colour and a depth attachment, like the opaque pass
        // of a frame.
        RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "Opaque",
                RenderPassLayouts.COLOR_DEPTH).withAttachment(target.getColorTextureView(), null).withAttachment(target.getDepthTextureView(), null).build());
        // The solid handler is run for the opaque group only, and the returned pass holds its
        // draws for inspection.
        handler(MixinChunkSectionsToRender.class, "physicsmod$renderSolids").invoke(chunks, ChunkSectionLayerGroup.OPAQUE, pass, null, null, null, false, null);
        return pass;
    }

    private static Method handler(Class<?> mixin, String name) {
        Method method = Arrays.stream(mixin.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method;
    }

    @Test
    @EnabledOnOs(architectures = "amd64")
    void aCrackFragmentNeedsPhysXNativesRestsOnTheLevelIsDrawnAndDespawns() throws Exception {
        // A stone floor two blocks thick, its top at y 11 (the world offset is the 16-block cell of the fragment: 0, 0, 0).
        for (int x = -3; x <= 3; x++)
            for (int z = -3; z <= 3; z++)
                for (int y = 9; y <= 10; y++) level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
        // A PARTICLES rule for stone routes the crack to a physics fragment instead of the vanilla
        // particle.
        ConfigBlocks.customizedBlocks.put("minecraft:stone", new BlockSetting(BlockPhysicsType.PARTICLES, 8, 0, 1, null));
        // The camera is 3 blocks from the cracked block, close enough for the handler; the
        // out-of-range test below uses z 40.
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(new Vec3(0, 12, 3));
        CallbackInfo info = new CallbackInfo("crack", true);
        // The block at y 10 is the top layer, and UP puts the fragment above its face at y 11.
        engine().crack(stone, Direction.UP, info);
        // Cancelled means the vanilla crack particle is not spawned.
        assertTrue(info.isCancelled());

        PhysicsWorld world = PhysicsMod.getInstance(level).getPhysicsWorld();
        world.tick();
        // One tick has run first, and the first body is taken as the fragment; later asserts show
        // it is the only one.
        PhysicsEntity fragment = (PhysicsEntity) world.getBodies().iterator().next();
        // A PhysX dynamic actor, which is why this test needs the amd64 natives.
        assertInstanceOf(PxRigidDynamic.class, fragment.getRigidBody());
        double start = fragment.getTransformation().m31();
        assertTrue(start > 11, "spawned just above the cracked face: " + start);
        for (int tick = 0; tick < 100; tick++) world.tick();
        double y = fragment.getTransformation().m31();
        // The fragment's centre rests half its edge above the floor top: with scale s, at 11 +
        // s/2.
        assertEquals(11 + fragment.scale / 2, y, 0.02, "rests on the floor");
        // The previous tick's transform matches to within 1e-3, so the fragment has stopped
        // moving.
        assertEquals(y, fragment.getOldTransformation().m31(), 1e-3, "at rest");

        // The first draw of the opaque pass is the fragment's.
        RenderPass.Draw draw = frame().draws().get(0);
        assertEquals("pipeline/cutout", draw.pipeline().pipeline().getLocation());
        assertEquals(24, draw.vertexCount(), "a cube of six quads");
        // The sampler must be the atlas texture of the fragment's first model.
        assertSame(Minecraft.getInstance().getTextureManager().getTexture(fragment.models.get(0).texture.atlasLocation()).textureView(),
                draw.uniforms().get("Sampler0"));
        GpuBufferSlice vertices = draw.vertexBuffers().get(0);
        // Reads the first vertex position as three native-order floats; the y value is at byte 4.
        ByteBuffer corner = ByteBuffer.wrap(vertices.buffer().bytes(), (int) vertices.offset(), 12).order(ByteOrder.nativeOrder());
        // The camera is at y 12, so y - 12 is the fragment's centre height relative to the camera;
        // a corner lies within half an edge of the centre, and the tolerance of one full scale
        // covers every corner.
        assertEquals(y - 12, corner.getFloat(4), fragment.scale, "a corner of the fragment, relative to the camera");

        // The top blocks around it are mined: it falls onto the layer below.
        BlockPos under = BlockPos.containing(fragment.getTransformation().m30(), 10, fragment.getTransformation().m32());
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) {
                level.setBlock(under.offset(x, 0, z), Blocks.AIR.defaultBlockState(), 3);
                // Each removal is followed by blockUpdate, so the physics collider is rebuilt
                // without that block.
                world.blockUpdate(under.offset(x, 0, z));
            }
        for (int tick = 0; tick < 30; tick++) world.tick();
        // The fragment now rests on the y 9 layer, whose top is at 10; the tolerance here is 0.05.
        assertEquals(10 + fragment.scale / 2, fragment.getTransformation().m31(), 0.05, "rests on the layer below");

        // After these ticks, 161 in all since the crack, the fragment is destroyed and removed
        // from the world.
        for (int tick = 0; tick < 30; tick++) world.tick();
        assertTrue(fragment.isDestroyed());
        assertFalse(world.getBodies().iterator().hasNext(), "removed after its despawn time");
    }

    @Test
    @EnabledOnOs(architectures = "amd64")
    void breakingAParticlesBlockNeedsPhysXNativesAndMakesFragmentsInsideIt() throws Exception {
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(new Vec3(0, 12, 3));
        // No rule is set for stone, and there is no block at that position; the handler gets the
        // block state as an argument and still spawns fragments, eight of them as counted below.
        engine().destroyParticles(stone, Blocks.STONE.defaultBlockState(), new CallbackInfo("destroy", true));
        PhysicsWorld world = PhysicsMod.getInstance(level).getPhysicsWorld();
        world.tick();
        int count = 0;
        for (IRigidBody body : world.getBodies()) {
            Vector3d spawn = ((PhysicsEntity) body).getOldTransformation().getTranslation(new Vector3d());
            // Each body's previous position must lie strictly inside the broken block's cube: x
            // and z from 0 to 1 and y from 10 to 11.
            assertTrue(spawn.x > 0 && spawn.x < 1 && spawn.y > 10 && spawn.y < 11 && spawn.z > 0 && spawn.z < 1, "inside the block: " + spawn);
            count++;
        }
        assertEquals(8, count);
    }

    @Test
    void destroyCancelsVanillaParticlesForParticleBlocksOrWhenTheyAreOff() throws Exception {
        CallbackInfo info = new CallbackInfo("destroy", true);
        // An OFF rule leaves the vanilla particles in place.
        ConfigBlocks.customizedBlocks.put("minecraft:stone", new BlockSetting(BlockPhysicsType.OFF, 10, 0, 1, null));
        engine().destroyParticles(stone, Blocks.STONE.defaultBlockState(), info);
        assertFalse(info.isCancelled());

        ConfigBlocks.customizedBlocks.put("minecraft:stone", new BlockSetting(BlockPhysicsType.PARTICLES, 10, 0, 1, null));
        // The same info is reused, so the cancel comes from the PARTICLES rule.
        engine().destroyParticles(stone, Blocks.STONE.defaultBlockState(), info);
        assertTrue(info.isCancelled());

        ConfigBlocks.customizedBlocks.clear();
        // With no rule, turning vanilla break particles off also cancels; a fresh info shows that
        // this cancel is new.
        ConfigClient.minecraftBlockBreakParticles = false;
        info = new CallbackInfo("destroy", true);
        engine().destroyParticles(stone, Blocks.STONE.defaultBlockState(), info);
        assertTrue(info.isCancelled());
    }

    @Test
    void crackKeepsTheVanillaParticleWhenOffOrOutOfRangeAndDropsItForAnEmptyShape() throws Exception {
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        // About 40 blocks away, which is out of the handler's range.
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(new Vec3(0, 12, 40));
        CallbackInfo info = new CallbackInfo("crack", true);
        engine().crack(stone, Direction.UP, info);
        assertFalse(info.isCancelled(), "out of range");

        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(new Vec3(0, 12, 3));
        ConfigClient.crackPhysicsParticles = false;
        engine().crack(stone, Direction.UP, info);
        // The flag is set back before the assert, so a failure cannot leave crack physics off for
        // later tests.
        ConfigClient.crackPhysicsParticles = true;
        assertFalse(info.isCancelled(), "crack physics off");

        BlockPos fire = stone.above();
        // Fire has no collision shape: the vanilla particle is still cancelled, but the next tick
        // finds no body.
        level.setBlock(fire, Blocks.FIRE.defaultBlockState(), 3);
        engine().crack(fire, Direction.UP, info);
        assertTrue(info.isCancelled(), "no shape to place a fragment on");
        PhysicsWorld world = PhysicsMod.getInstance(level).getPhysicsWorld();
        world.tick();
        assertFalse(world.getBodies().iterator().hasNext(), "no fragment made");
    }
}
