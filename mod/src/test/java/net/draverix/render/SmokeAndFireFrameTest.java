/*
 * Renders whole frames of fire and smoke through MainRenderer on a FrontendGpuDevice, which
 * records each render pass with its draws, pipelines and uniforms. A frame runs
 * MixinLevelRenderer's handlers by reflection, and under Iris it also runs the final-pass mixin.
 * The tests then look the passes up by label and compare pipeline lists, uniform names and uniform
 * bytes against the camera matrices and the simulation's own instance data. Each test sets config
 * statics and a fresh device, and tearDown puts the statics, the level renderer and the level back
 * so that the next test starts from the defaults.
 */
package net.draverix.render;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import net.draverix.config.ConfigClient;
import net.draverix.config.SmokeMode;
import net.draverix.minecraft.LevelRendererAccessor;
import net.draverix.mixins.MixinLevelRenderer;
import net.draverix.mixins.smoke.MixinFinalPassRenderer;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.StarterClient;
import net.draverix.physics.smoke.SmokeDomain;
import net.draverix.physics.smoke.fire.FireParticleSimulation;
import net.draverix.physics.smoke.fire.FireParticleType;
import net.draverix.physics.smoke.fire.FirePipelines;
import net.draverix.physics.smoke.volumetric.SmokeVolumePipelines;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Frames run through MainRenderer as MixinLevelRenderer drives it: render at HEAD, then the smoke pass at executeOutline (or Iris's final pass). */
class SmokeAndFireFrameTest {
    /**
     * This is the camera position set on both the main camera and the camera render state, so
     * uploaded positions are relative to it.
     */
    private static final Vec3 CAMERA = new Vec3(4, 3, -6);
    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * A new device is created for each test, so the passes it returns come only from that test's
     * frame.
     */
    private FrontendGpuDevice device;
    private final LevelRenderState levelState = new LevelRenderState();
    /**
     * The camera is an alias of the level state's camera, so setting it in setUp also changes what
     * the level renderer handler sees.
     */
    private final CameraRenderState camera = levelState.cameraRenderState;

    @BeforeEach
    void setUp() {
        device = new FrontendGpuDevice();
        RenderSystem.setDevice(device);
        // The 64 by 32 target matches the aspect ratio of 2 given to the projection below.
        minecraft.gameRenderer.setMainRenderTarget(new RenderTarget(64, 32));
        minecraft.gameRenderer.mainCamera().setPosition(CAMERA);
        camera.pos = CAMERA;
        // A rotation of 0.5 radians about y makes the view matrix differ from identity, so the
        // byte comparisons of the frame uniform can fail.
        camera.viewRotationMatrix.rotationY(0.5F);
        camera.projectionMatrix.setPerspective(1.2F, 2F, 0.05F, 256F);
    }

    @AfterEach
    void tearDown() {
        // These are the values the tests take as the defaults; each test may change them, and they
        // are static, so they must be restored here.
        ConfigClient.smokeMode = SmokeMode.PIXELATED;
        ConfigClient.fireVfx = true;
        ConfigClient.mobFireVfx = true;
        StarterClient.iris = false;
        Iris.getPipelineManager().setPipeline(null);
        minecraft.levelRenderer = new LevelRenderer();
        // The PhysicsMod instance created for the level is destroyed before the level reference is
        // dropped.
        if (minecraft.levelExtractor.level != null) PhysicsMod.getInstance(minecraft.levelExtractor.level).destroy();
        minecraft.levelExtractor.level = null;
        minecraft.gameRenderer.setMainRenderTarget(null);
    }

    /** A stone floor with a fire at (0, 1, 0) when burning, ticked until smoke is up. */
    private PhysicsWorld level(boolean burning) {
        ClientLevel level = new ClientLevel(0, 16);
        // The floor is a 7 by 7 square of stone from -3 to 3 on x and z, around the fire at the
        // origin.
        for (int x = -3; x <= 3; x++)
            for (int z = -3; z <= 3; z++)
                level.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
        if (burning) level.setBlock(new BlockPos(0, 1, 0), Blocks.FIRE.defaultBlockState(), 3);
        // The level is set on the level extractor before the PhysicsMod instance is fetched, and
        // the frame path reads it from there.
        minecraft.levelExtractor.level = level;
        PhysicsWorld world = PhysicsMod.getInstance(level).getPhysicsWorld();
        // Forty ticks let smoke build up before a frame is drawn, as the first test's assertion
        // needs.
        for (int i = 0; i < 40; i++) world.tick();
        return world;
    }

    /** One frame; returns the passes recorded. Under a shader pack, Iris's final pass draws the smoke. */
    private List<RenderPass> frame() throws Exception {
        MixinLevelRenderer renderer = new MixinLevelRenderer();
        // levelRenderState is injected into the mixin object so that its handlers read this test's
        // camera.
        Field state = MixinLevelRenderer.class.getDeclaredField("levelRenderState");
        state.setAccessible(true);
        state.set(renderer, levelState);
        // No mixin runtime here: the handlers are run as the injections would run them.
        handler("physicsmod$grabViewMatrix").invoke(renderer, null, false, camera, null, false, null);
        handler("physicsmod$renderVolumetricSmokeNoOIT").invoke(renderer, null, null);
        if (StarterClient.iris()) {
            // The level renderer is replaced with Applied, so the final-pass mixin reaches this
            // MainRenderer and level through LevelRendererAccessor.
            minecraft.levelRenderer = new Applied(renderer);
            Method finalPass = MixinFinalPassRenderer.class.getDeclaredMethod("physicsmod$renderVolumetricSmoke", CallbackInfo.class);
            finalPass.setAccessible(true);
            finalPass.invoke(new MixinFinalPassRenderer(), (Object) null);
        }
        // The device's passes hold everything recorded since setUp, so that includes this frame
        // only.
        return device.renderPasses();
    }

    /** The level renderer as the mixin leaves it. */
    private static class Applied extends LevelRenderer implements LevelRendererAccessor {
        /**
         * Both accessor methods forward to this mixin object.
         */
        private final MixinLevelRenderer mixin;

        Applied(MixinLevelRenderer mixin) {
            this.mixin = mixin;
        }

        @Override
        public MainRenderer physicsmod$getMainRenderer() {
            return mixin.physicsmod$getMainRenderer();
        }

        @Override
        public ClientLevel physicsmod$getLevel() {
            return mixin.physicsmod$getLevel();
        }
    }

    private static Method handler(String name) {
        // Takes the first declared method with that name, which assumes no overloads share it.
        Method method = Arrays.stream(MixinLevelRenderer.class.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method;
    }

    private static RenderPass pass(List<RenderPass> passes, String label) {
        // Returns null when no pass has the label, and the tests use that to assert that a pass
        // was skipped.
        return passes.stream().filter(p -> p.label().equals(label)).findFirst().orElse(null);
    }

    private static List<String> pipelines(RenderPass pass) {
        // Pipeline locations are listed in draw order, so the assertions check the order of the
        // draws as well.
        return pass.draws().stream().map(d -> d.pipeline().pipeline().getLocation()).toList();
    }

    private static ByteBuffer bytes(Object uniform) {
        GpuBufferSlice slice = (GpuBufferSlice) uniform;
        // slice() makes index 0 the start of the uniform, and native byte order matches the order
        // MemoryUtil writes and reads.
        return ByteBuffer.wrap(slice.buffer().bytes(), (int) slice.offset(), (int) slice.length()).slice().order(ByteOrder.nativeOrder());
    }

    private static Matrix4f matrix(ByteBuffer bytes, int offset) {
        float[] values = new float[16];
        // Sixteen floats are read 4 bytes apart, so one matrix takes 64 bytes; the frame uniform
        // holds the view at offset 0 and the projection at offset 64.
        for (int i = 0; i < 16; i++) values[i] = bytes.getFloat(offset + i * 4);
        return new Matrix4f().set(values);
    }

    @Test
    void burningFireAndPixelSmokeAreDrawnAndAddedOntoTheMainTarget() throws Exception {
        PhysicsWorld world = level(true);
        assertTrue(world.getSmokeDomain().particleCount() > 0, "smoke is up");
        List<RenderPass> passes = frame();

        RenderPass fire = pass(passes, "Physics Fire Particles And Depth");
        // Flames come first and then sparks, with two draws for each.
        assertEquals(List.of("pipeline/physics_fire_flame", "pipeline/physics_fire_flame", "pipeline/physics_fire_spark", "pipeline/physics_fire_spark"), pipelines(fire));
        RenderPass.Draw flames = fire.draws().get(0);
        assertTrue(flames.uniforms().keySet().containsAll(List.of(FirePipelines.FRAME_UNIFORM, FirePipelines.INSTANCE_BUFFER, "physics_fireMask",
                "physics_fireMotion", "physics_fireNoise", "physics_fireDistortion", "physics_fireDissolve", "physics_fireGradient", "physics_sceneDepth")));

        ByteBuffer frame = bytes(flames.uniforms().get(FirePipelines.FRAME_UNIFORM));
        assertEquals(camera.viewRotationMatrix, matrix(frame, 0));
        assertEquals(camera.projectionMatrix, matrix(frame, 64));

        FireParticleSimulation simulation = world.getSmokeDomain().getFireParticles();
        int count = simulation.particleCount(FireParticleType.FLAMES);
        // The flame draw is instanced once per flame particle.
        assertEquals(count, flames.instanceCount());
        long expected = MemoryUtil.nmemAlloc((long) count * FireParticleSimulation.INSTANCE_STRIDE);
        try {
            // The expected bytes are written with the simulation's own renderPercent, so they must
            // equal the uploaded buffer byte for byte.
            simulation.fillInstances(FireParticleType.FLAMES, CAMERA, simulation.renderPercent(), expected);
            ByteBuffer uploaded = bytes(flames.uniforms().get(FirePipelines.INSTANCE_BUFFER));
            assertEquals(MemoryUtil.memByteBuffer(expected, count * FireParticleSimulation.INSTANCE_STRIDE), uploaded);
            // The fire sits near x 0.5, so its first float is about 0.5 minus 4, which is -3.5,
            // within a tolerance of 1.
            assertEquals(0.5F - CAMERA.x, uploaded.getFloat(0), 1.0F, "positions relative to the camera");
        } finally {
            MemoryUtil.nmemFree(expected);
        }

        assertEquals(List.of("pipeline/physics_fire_composite"), pipelines(pass(passes, "Physics Fire Tone Map")));
        RenderPass pixel = pass(passes, "Physics Pixel Fire And Smoke");
        // The pixel pass draws the fire first and then the smoke, and the checks below look at the
        // smoke draw's uniforms.
        assertEquals(List.of("pipeline/physics_pixel_smoke_fire", "pipeline/physics_pixel_smoke"), pipelines(pixel));
        assertTrue(pixel.draws().get(1).uniforms().keySet().containsAll(List.of("PhysicsPixelSmokeFrame", "Fog", "PhysicsPixelSmokeInstances",
                "physics_smokeMask", "physics_lightmap", "physics_fireColor", "physics_fireDepth")));
        // The final pass holds one draw, a COPY_BLEND of the result onto the main target.
        assertEquals(List.of(SmokeVolumePipelines.COPY_BLEND.getLocation()), pipelines(pass(passes, "Physics Fire And Volumetric Smoke")));
    }

    @Test
    void inVolumetricModeTheFireCompositeIsAddedAndTheSmokeSpritesOverIt() throws Exception {
        ConfigClient.smokeMode = SmokeMode.VOLUMETRIC;
        SmokeDomain domain = level(true).getSmokeDomain();
        List<RenderPass> passes = frame();
        // In volumetric mode the pixel pass is not recorded at all.
        assertNull(pass(passes, "Physics Pixel Fire And Smoke"));
        RenderPass main = pass(passes, "Physics Fire And Volumetric Smoke");
        // The fire composite is copied in first and the smoke sprites are drawn over it in the
        // same pass.
        assertEquals(List.of(FirePipelines.COPY.getLocation(), SmokeVolumePipelines.SMOKE.getLocation()), pipelines(main));

        RenderPass.Draw smoke = main.draws().get(1);
        // 48 bytes are allowed per smoke particle, which gives room for every particle, and
        // fillSpriteInstances returns how many it wrote.
        ByteBuffer expected = ByteBuffer.allocateDirect(domain.particleCount() * 48).order(ByteOrder.nativeOrder());
        int count = domain.fillSpriteInstances(CAMERA, camera.viewRotationMatrix, expected);
        assertTrue(count > 0, "smoke is up");
        assertEquals(count, smoke.instanceCount());
        // flip sets the limit to the bytes that were written, so only those are compared with the
        // uploaded instance buffer.
        assertEquals(expected.flip(), bytes(smoke.uniforms().get(SmokeVolumePipelines.INSTANCES)));
        assertEquals(camera.projectionMatrix, matrix(bytes(smoke.uniforms().get(SmokeVolumePipelines.FRAME)), 64));
    }

    @Test
    void underAShaderPackIrisFinalPassDrawsWithTheCamerasProjection() throws Exception {
        StarterClient.iris = true;
        // A non-null Iris pipeline and the iris flag together send the frame down the final-pass
        // path.
        Iris.getPipelineManager().setPipeline(new IrisRenderingPipeline());
        level(true);
        List<RenderPass> passes = frame();
        // Only the Iris-labelled final pass is recorded here, not the plain one.
        assertNull(pass(passes, "Physics Fire And Volumetric Smoke"));
        assertEquals(List.of(SmokeVolumePipelines.COPY_BLEND.getLocation()), pipelines(pass(passes, "Physics Fire And Volumetric Smoke (Iris)")));
        ByteBuffer frame = bytes(pass(passes, "Physics Fire Particles And Depth").draws().get(0).uniforms().get(FirePipelines.FRAME_UNIFORM));
        // Even under Iris, the fire frame uniform holds the camera's projection at offset 64.
        assertEquals(camera.projectionMatrix, matrix(frame, 64));
    }

    @Test
    void withFireOffOnlyTheSmokeIsDrawn() throws Exception {
        ConfigClient.fireVfx = false;
        ConfigClient.mobFireVfx = false;
        level(true);
        List<RenderPass> passes = frame();
        // With both fire settings off, the fire particle pass is not recorded.
        assertNull(pass(passes, "Physics Fire Particles And Depth"));
        // The pixel pass then holds only the smoke draw, with no fire draw before it.
        assertEquals(List.of("pipeline/physics_pixel_smoke"), pipelines(pass(passes, "Physics Pixel Fire And Smoke")));
    }

    @Test
    void withNoParticlesNothingIsDrawn() throws Exception {
        level(false);
        List<RenderPass> passes = frame();
        // With no fire in the level, the final pass is the only pass recorded and it has no draws.
        assertEquals(List.of("Physics Fire And Volumetric Smoke"), passes.stream().map(RenderPass::label).toList());
        assertTrue(passes.get(0).draws().isEmpty());
    }
}
