/*
 * Exercises the ocean code from its world queries to a rendered frame. OceanWorld is checked on a
 * water column for range, wave offset, submersion, weather scaling and ripples;
 * OceanSurfaceVisibility on open and covered water tops; OceanTessellation by the text of its
 * generated stages and by compiling them; OceanRenderer by its prepared draw; and a whole frame by
 * invoking the MixinLevelRenderer handlers through reflection. Tests that need GL make the hidden
 * context current first, and those that change ConfigClient flags or the render device put them
 * back in finally blocks.
 */
package net.draverix.physics.ocean;

import static org.junit.jupiter.api.Assertions.*;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import net.draverix.config.ConfigClient;
import net.draverix.mixins.MixinLevelRenderer;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.PhysicsWorld;
import net.draverix.render.HiddenGlContext;
import net.draverix.render.fft.FftOceanCpuSampler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import com.mojang.renderpearl.api.commands.RenderPass;
import java.util.List;
import net.draverix.render.OceanRenderer;
import net.draverix.render.shader.PhysicsShaders;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4fStack;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL40C;

class OceanTest {
    /**
     * Minimal vertex stage carrying the outputs the tessellation builder is checked against: the
     * tessellation position, the waviness and a plain texCoord output that must be forwarded to
     * the later stages.
     */
    private static final String VERTEX = """
        #version 330
        in vec3 Position;
        uniform mat4 ModelViewMat;
        out vec3 physics_tessellationPosition;
        out float physics_localWaviness;
        out vec2 texCoord;
        void main() {
            physics_tessellationPosition = Position;
            physics_localWaviness = 1.0;
            texCoord = Position.xz;
            gl_Position = ModelViewMat * vec4(Position, 1.0);
        }
        """;
    /**
     * Reads texCoord so the forwarded output is actually consumed.
     */
    private static final String FRAGMENT = """
        #version 330
        in vec2 texCoord;
        out vec4 color;
        void main() {
            color = vec4(texCoord, 0.0, 1.0);
        }
        """;

    @Test
    void theOceanWorldKnowsWhereItsWaterIsAndHowHighTheWavesAreThere() {
        ClientLevel level = new ClientLevel(0, 16);
        // Five water blocks stacked at x 3, z 4 from y 0 to 4, so the top surface sits at y 5
        // before the wave offset.
        for (int y = 0; y < 5; y++) level.setBlock(new BlockPos(3, y, 4), Blocks.WATER.defaultBlockState(), 3);
        OceanWorld ocean = new PhysicsWorld(level).getOceanWorld();
        ocean.tick();

        // After one tick the column forms one mesh; range holds at y 4 inside the column but not
        // at y 12 above it or at x 5.5 beside it.
        assertEquals(1, ocean.getOceanMeshes().size());
        assertTrue(ocean.isInsideOceanRange(3.5, 4.0, 4.5));
        assertFalse(ocean.isInsideOceanRange(3.5, 12.0, 4.5));
        assertFalse(ocean.isInsideOceanRange(5.5, 4.0, 4.5));
        // The offset must equal the CPU FFT sample at the ocean's own time for x 3.5, z 4.5, and
        // is zero away from the water.
        double offset = ocean.calculateYOffset(3.5, 4.0, 4.5);
        assertEquals(FftOceanCpuSampler.height(ConfigClient.fftOcean, ocean.getFftTime(), 3.5, 4.5, 0, 0, 1F, 1F), offset);
        assertNotEquals(0.0, offset);
        assertEquals(0.0, ocean.calculateYOffset(5.5, 4.0, 4.5));
        // The water line is the block top plus the offset: 0.01 under it counts as in the water,
        // 0.01 over it does not.
        assertTrue(ocean.isInsideOceanWater(3.5, 5.0 + offset - 0.01, 4.5));
        assertFalse(ocean.isInsideOceanWater(3.5, 5.0 + offset + 0.01, 4.5));

        level.setRainLevel(1F);
        // Full rain scales the wave amplitude to 1.5.
        assertEquals(1.5F, ocean.getFftWeatherAmplitudeScale());
        // A ripple over the column is kept and one at x 30.5, beyond it, is not, leaving one.
        ocean.spawnLiquidSinkRipple(2, 3.5, 5.0, 4.5);
        ocean.spawnLiquidSinkRipple(2, 30.5, 5.0, 4.5);
        assertEquals(1, ocean.getRipples().size());
    }

    @Test
    void aWaterTopIsVisibleUnderAirButNotUnderASolidBlock() {
        ClientLevel level = new ClientLevel(0, 16);
        // A lone source at the origin under open air, and another at z 5 with stone right above
        // it.
        level.setBlock(new BlockPos(0, 0, 0), Blocks.WATER.defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 1, 5), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 0, 5), Blocks.WATER.defaultBlockState(), 3);
        // a pool two deep whose middle top is under stone: the water reaches the stone there
        for (int x = 4; x <= 6; x++)
            for (int z = -1; z <= 1; z++)
                for (int y = 0; y <= 1; y++) level.setBlock(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState(), 3);
        level.setBlock(new BlockPos(5, 1, 0), Blocks.STONE.defaultBlockState(), 3);
        // The visibility check is given a block lookup over the test level.
        OceanSurfaceVisibility visibility = new OceanSurfaceVisibility((x, y, z) -> level.getBlockState(new BlockPos(x, y, z)));
        // Both option sets must give the same answers for these four cases; (0, 1, 0) is the air
        // above the first source.
        for (int options : new int[] {0, OceanSurfaceVisibility.DEFAULT_OPTIONS}) {
            assertTrue(visibility.isTopVisible(0, 0, 0, options));
            assertFalse(visibility.isTopVisible(5, 0, 0, options));
            assertTrue(visibility.isTopVisible(0, 0, 5, options), "a lone source is lower than the stone over it");
            assertFalse(visibility.isTopVisible(0, 1, 0, options));
        }
    }

    @Test
    void tessellationStagesAreBuiltForAVertexShaderAndCompile() throws Exception {
        // With its last flag false this returns null, and it is called before any context is
        // current.
        assertNull(OceanTessellation.createIfEnabled(VERTEX, FRAGMENT, true, false));
        HiddenGlContext.makeCurrent();
        OceanTessellation.Stages stages = OceanTessellation.createIfEnabled(VERTEX, FRAGMENT, true, true);
        String control = stages.controlSource();
        // The control stage emits quad patches and sets each inner level to the larger of the two
        // opposite outer levels.
        assertTrue(control.contains("layout(vertices = 4) out;"));
        assertTrue(control.contains("gl_TessLevelInner[0] = max(gl_TessLevelOuter[1], gl_TessLevelOuter[3]);"));
        assertTrue(control.contains("gl_TessLevelInner[1] = max(gl_TessLevelOuter[0], gl_TessLevelOuter[2]);"));
        String evaluation = stages.evaluationSource();
        // The evaluation stage applies the FFT offset at the tessellated base and redeclares the
        // vertex stage's texCoord output; built by create with false, it has no such call.
        assertTrue(evaluation.contains("physics_fftOffset(physics_tessellationBase.xz, physics_tessellationFactor)"));
        assertTrue(evaluation.contains("out vec2 texCoord;"));
        assertFalse(OceanTessellation.create(VERTEX, FRAGMENT, false).evaluationSource().contains("physics_fftOffset(physics_tessellationBase"));

        // The compile half is skipped where glslangValidator cannot be run.
        Assumptions.assumeTrue(new ProcessBuilder("glslangValidator", "-v").start().waitFor() == 0);
        for (String[] stage : new String[][] {{"tesc", control}, {"tese", evaluation}}) {
            // The file suffix tells glslangValidator which stage to compile; the source and tool
            // output go into the failure message.
            Path file = Files.createTempFile("ocean", "." + stage[0]);
            Files.writeString(file, stage[1]);
            Process process = new ProcessBuilder("glslangValidator", file.toString()).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            assertEquals(0, process.waitFor(), stage[1] + output);
            Files.delete(file);
        }
    }

    @Test
    void anOutputBlockArrayIsForwardedInstanceByInstanceAndTheStagesCompile() {
        HiddenGlContext.makeCurrent();
        // The vertex output becomes a two-instance block array, and the fragment stage sums both
        // so neither instance is unused.
        String vertex = VERTEX.replace("out vec2 texCoord;", "out Tex { vec2 uv; } tex[2];")
            .replace("texCoord = Position.xz;", "tex[0].uv = Position.xz; tex[1].uv = Position.zx;");
        String fragment = FRAGMENT.replace("in vec2 texCoord;", "in Tex { vec2 uv; } tex[2];")
            .replace("vec4(texCoord,", "vec4(tex[0].uv + tex[1].uv,");
        OceanTessellation.Stages stages = OceanTessellation.create(vertex, fragment, false);
        // Compiled by the test's context (glslang lacks GL_ARB_arrays_of_arrays), a core profile one.
        for (Object[] stage : new Object[][] {{GL40C.GL_TESS_CONTROL_SHADER, stages.controlSource()},
                {GL40C.GL_TESS_EVALUATION_SHADER, stages.evaluationSource()}}) {
            int shader = GL20C.glCreateShader((int) stage[0]);
            // The generated compatibility profile declaration is switched to core, matching only
            // where it ends a line.
            GL20C.glShaderSource(shader, ((String) stage[1]).replace(" compatibility\n", " core\n"));
            GL20C.glCompileShader(shader);
            assertEquals(GL11C.GL_TRUE, GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS), stage[1] + GL20C.glGetShaderInfoLog(shader));
            GL20C.glDeleteShader(shader);
        }
    }

    @Test
    void theOceanRendererDrawsAQuadOnEachVisibleWaterTopAndBuildsTessellationFromItsShaders() {
        ClientLevel level = new ClientLevel(0, 16);
        // Two adjacent water tops; the 12 vertices checked below mean six per top.
        level.setBlock(new BlockPos(0, 0, 0), Blocks.WATER.defaultBlockState(), 3);
        level.setBlock(new BlockPos(1, 0, 0), Blocks.WATER.defaultBlockState(), 3);
        PhysicsWorld physics = new PhysicsWorld(level);
        physics.getOceanWorld().tick();
        OceanRenderer renderer = new OceanRenderer();
        renderer.prepare(physics, level, new Matrix4fStack(2), Vec3.ZERO, null);
        RenderPass pass = new RenderPass("ocean", null, List.of(), null);
        renderer.renderPrepared(pass);
        renderer.close();
        assertEquals(12, pass.draws().get(0).vertexCount());
        assertSame(PhysicsShaders.PHYSICS_OCEAN_PIPELINE, pass.draws().get(0).pipeline().pipeline());
        // With tessellation off in the config, nothing is drawn tessellated.
        assertFalse(OceanRenderer.isDrawingTessellatedOcean());

        HiddenGlContext.makeCurrent();
        // Enabling tessellation takes effect on a shader reload; the finally block turns it off
        // and reloads again, after which no stages are returned.
        ConfigClient.oceanTessellation = true;
        OceanRenderer.reloadOceanShaders();
        try {
            OceanTessellation.Stages stages = OceanRenderer.getTessellationStages(true);
            assertTrue(stages.evaluationSource().contains("physics_fftPosition = physics_tessellationBase.xz;"));
        } finally {
            ConfigClient.oceanTessellation = false;
            OceanRenderer.reloadOceanShaders();
        }
        assertNull(OceanRenderer.getTessellationStages(true));
    }

    @Test
    void aFrameThroughTheLevelRendererHooksDrawsTheOceanMeshOfAWaterLevel() throws Exception {
        HiddenGlContext.makeCurrent();
        // The current device is kept and restored in finally.
        GpuDevice previous = RenderSystem.getDevice();
        RenderSystem.setDevice(new FrontendGpuDevice(new GlDevice()));
        ClientLevel level = new ClientLevel(0, 16);
        // A 4 by 4 sheet of water: 16 tops at six vertices each gives the 96 checked below.
        for (int x = 0; x < 4; x++)
            for (int z = 0; z < 4; z++) level.setBlock(new BlockPos(x, 0, z), Blocks.WATER.defaultBlockState(), 3);
        // The level is placed in the level extractor for the frame and cleared in finally.
        Minecraft.getInstance().levelExtractor.level = level;
        ConfigClient.oceanPhysics = true;
        MixinLevelRenderer levelRenderer = new MixinLevelRenderer();
        // The wrapped call passed to handlers that take one; it does nothing and returns null.
        Operation<Void> original = args -> null;
        try {
            // The physics world is ticked once before the frame so the ocean has meshes to draw.
            PhysicsMod.getInstance(level).getPhysicsWorld().tick();
            // No mixin runtime here: the handlers are run as the injections would run them.
            frameHook("physicsmod$grabViewMatrix").invoke(levelRenderer, null, false, new CameraRenderState(), null, false, null);
            frameHook("physicsmod$setMatrices").invoke(levelRenderer, null, null, null, null, false, null);
            RenderPass pass = new RenderPass("translucent", null, List.of(), null);
            frameHook("physicsmod$renderWaterAfterTranslucentFeatures").invoke(levelRenderer, null, pass, original, null);

            RenderPass.Draw draw = pass.draws().get(0);
            assertSame(PhysicsShaders.PHYSICS_OCEAN_PIPELINE, draw.pipeline().pipeline());
            assertEquals(16 * 6, draw.vertexCount());
            // The vertex buffer and the three ocean uniform buffers are each mapped and must hold
            // a nonzero byte, showing data reached the GL buffers.
            for (GpuBufferSlice slice : List.of(draw.vertexBuffers().get(0), (GpuBufferSlice) draw.uniforms().get("PhysicsOceanTransform"),
                    (GpuBufferSlice) draw.uniforms().get("PhysicsOcean"), (GpuBufferSlice) draw.uniforms().get("PhysicsOceanChunk"))) {
                try (GpuBufferSlice.MappedView view = slice.map(true, false)) {
                    ByteBuffer data = view.data();
                    assertTrue(java.util.stream.IntStream.range(0, data.limit()).anyMatch(i -> data.get(i) != 0), "written to the OpenGL buffer");
                }
            }

            RenderPass oit = new RenderPass("oit", null, List.of(), null);
            // Every OIT stage is offered, yet only one draw may result.
            for (OitStage stage : OitStage.values())
                frameHook("physicsmod$renderLiquidsInOit").invoke(levelRenderer, null, null, null, oit, null, null, null, true, stage, false, original);
            assertEquals(1, oit.draws().size(), "with order-independent transparency, drawn in its accumulation stage");
        } finally {
            // Cleanup order: config flag off, renderer and physics instance destroyed, level
            // cleared, device restored.
            ConfigClient.oceanPhysics = false;
            levelRenderer.physicsmod$getMainRenderer().destroy();
            PhysicsMod.getInstance(level).destroy();
            Minecraft.getInstance().levelExtractor.level = null;
            RenderSystem.setDevice(previous);
        }
    }

    private static Method frameHook(String name) {
        // The first declared method with the name is taken and opened for reflective calls; a
        // missing name throws.
        Method method = Arrays.stream(MixinLevelRenderer.class.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method;
    }
}
