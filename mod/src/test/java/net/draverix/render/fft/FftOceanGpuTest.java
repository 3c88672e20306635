/*
 * Runs the FFT ocean renderer on a real hidden OpenGL context and checks it against a level filled
 * with water. The wave test prepares the waves, reads the displacement texture straight back from
 * OpenGL, and checks that it has height, changes as the ocean ticks and matches FftOceanCpuSampler
 * at three points. The sample helper rebuilds the texture value at a point from the four cascades.
 * Other tests cover OpenGL 4.1 compatibility paths, the availability checks, how the level
 * renderer's ocean path depends on ocean physics, and compiling the Vulkan kernels with
 * glslangValidator. Each test swaps the RenderSystem device and any config statics it changes, and
 * restores them in finally.
 */
package net.draverix.render.fft;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;
import java.nio.FloatBuffer;
import java.util.List;
import net.draverix.config.ConfigClient;
import net.draverix.mixins.GlBufferAccessor;
import net.draverix.physics.PhysicsWorld;
import net.draverix.render.HiddenGlContext;
import net.draverix.physics.PhysicsMod;
import net.draverix.render.MainRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

class FftOceanGpuTest {
    /** The OpenGL device with GlBufferAccessor on its buffers, as the accessor mixin gives it in the game. */
    static final class AccessorGlDevice extends GlDevice {
        @Override
        public GpuBuffer createBuffer(String label, int usage, int size) {
            return new AccessorGlBuffer(label, usage, size);
        }
    }

    static final class AccessorGlBuffer extends GlBuffer implements GlBufferAccessor {
        AccessorGlBuffer(String label, int usage, int size) {
            super(label, usage, size);
        }

        @Override
        public int physicsmod$getHandle() {
            // Returns the handle field that AccessorGlBuffer gets from GlBuffer.
            return handle;
        }
    }

    private static PhysicsWorld oceanOf(int size) {
        ClientLevel level = new ClientLevel(0, 16);
        // Fills a size by size square, four blocks deep from y 0 to 3, with water; a size of 0
        // places no water.
        for (int x = 0; x < size; x++)
            for (int z = 0; z < size; z++)
                for (int y = 0; y < 4; y++)
                    level.setBlock(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState(), 3);
        PhysicsWorld physics = new PhysicsWorld(level);
        // One ocean tick runs before the world is returned.
        physics.getOceanWorld().tick();
        return physics;
    }

    @Test
    void preparedWavesAreNotFlatMoveWithTimeAndAreWhatTheCpuSamplerReadsBack() {
        // The context is made current before the OpenGL device is created, and the previous device
        // is saved so it can be restored.
        HiddenGlContext.makeCurrent();
        GpuDevice previous = RenderSystem.getDevice();
        RenderSystem.setDevice(new FrontendGpuDevice(new AccessorGlDevice()));
        float detail = ConfigClient.oceanDetail;
        // oceanDetail is lowered to 0.1 for this test and put back in finally.
        ConfigClient.oceanDetail = 0.1F;
        PhysicsWorld physics = oceanOf(16);
        FftOceanRenderer renderer = new FftOceanRenderer();
        try {
            assertTrue(renderer.prepare(physics));
            float[] first = displacement();
            float highest = 0;
            // Starting at index 1 and stepping by 4 reads the second channel of each RGBA texel,
            // and the largest absolute value of it must be over 0.01.
            for (int i = 1; i < first.length; i += 4) highest = Math.max(highest, Math.abs(first[i]));
            assertTrue(highest > 0.01F, "waves are flat: " + highest);

            for (int i = 0; i < 10; i++) physics.getOceanWorld().tick();
            // glFinish waits for the GPU work to complete, and beginFrame comes before the second
            // prepare.
            GL11C.glFinish();
            FftOceanRenderer.beginFrame();
            assertTrue(renderer.prepare(physics));
            float[] second = displacement();
            // Ten ocean ticks must change the displacement texture.
            assertFalse(java.util.Arrays.equals(first, second));

            // The points include negative and distant ones, and index wraps them with floorMod, so
            // the comparison also covers tiling.
            for (double[] point : List.of(new double[] {1.3, 2.7}, new double[] {-40.0, 17.5}, new double[] {250.0, -90.0})) {
                Vector3d sampled = FftOceanCpuSampler.sample(ConfigClient.fftOcean, 0, point[0], point[1], 0, 0, 1F, 1F, null);
                // The CPU sample is compared with the first texture, read before the ten ticks, to
                // within 1e-3, with 64 texels per side assumed.
                double[] expected = sample(first, 64, point[0], point[1]);
                assertEquals(expected[1], sampled.y, 1e-3);
                assertEquals(expected[0], sampled.x, 1e-3);
            }
        } finally {
            renderer.destroy();
            RenderSystem.setDevice(previous);
            ConfigClient.oceanDetail = detail;
        }
    }

    /** Run by the build's below-gl42 test execution, in which Mesa gives OpenGL 4.1 with compute as extensions and no clear texture. */
    @Test
    @EnabledIfEnvironmentVariable(named = "MESA_GL_VERSION_OVERRIDE", matches = "4\\.1")
    void belowOpenGl42TheKernelsCompileAndTheWavesArePrepared() {
        HiddenGlContext.makeCurrent();
        // The test's premise is a context with neither OpenGL 4.2 nor ARB_clear_texture, and the
        // assertion fails if the context has either.
        assertFalse(GL.getCapabilities().OpenGL42 || GL.getCapabilities().GL_ARB_clear_texture);
        GpuDevice previous = RenderSystem.getDevice();
        RenderSystem.setDevice(new FrontendGpuDevice(new AccessorGlDevice()));
        FftOceanRenderer renderer = new FftOceanRenderer();
        try {
            assertTrue(renderer.prepare(oceanOf(16)));
            float highest = 0;
            float[] texels = displacement();
            for (int i = 1; i < texels.length; i += 4) highest = Math.max(highest, Math.abs(texels[i]));
            assertTrue(highest > 0.01F, "waves are flat: " + highest);
        } finally {
            renderer.destroy();
            RenderSystem.setDevice(previous);
        }
    }

    @Test
    @EnabledIfEnvironmentVariable(named = "MESA_GL_VERSION_OVERRIDE", matches = "4\\.1")
    void belowOpenGl44WithoutClearTextureAnRgTextureIsClearedToItsTwoChannels() {
        HiddenGlContext.makeCurrent();
        int texture = GL11C.glGenTextures();
        GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, texture);
        // The texture is an 8 by 8 RG16F array with 2 layers, allocated through OceanGlCompat.
        OceanGlCompat.texStorage3D(GL30C.GL_TEXTURE_2D_ARRAY, 1, GL30C.GL_RG16F, 8, 8, 2);
        OceanGlCompat.clearTexture2DArray(texture, 0, GL30C.GL_RG, GL11C.GL_FLOAT, 0.5F, 0.25F, 0F, 0F, 8, 8, 2);
        // 8 × 8 × 2 texels with two channels each gives 256 floats; 0.5 and 0.25 are exact in half
        // floats, so exact equality holds.
        float[] texels = new float[8 * 8 * 2 * 2];
        GL11C.glGetTexImage(GL30C.GL_TEXTURE_2D_ARRAY, 0, GL30C.GL_RG, GL11C.GL_FLOAT, texels);
        GL11C.glDeleteTextures(texture);
        for (int i = 0; i < texels.length; i += 2) {
            assertEquals(0.5F, texels[i], "red of texel " + i / 2);
            assertEquals(0.25F, texels[i + 1], "green of texel " + i / 2);
        }
    }

    @Test
    void withoutAnOceanOrAnOpenGlDeviceNothingIsPrepared() {
        FftOceanRenderer renderer = new FftOceanRenderer();
        // Before an OpenGL device is set here, a reason is returned and prepare gives false.
        assertEquals("the active Minecraft graphics backend is not OpenGL or Vulkan", FftOceanRenderer.fftAvailabilityReason());
        assertFalse(renderer.prepare(oceanOf(1)));

        HiddenGlContext.makeCurrent();
        GpuDevice previous = RenderSystem.getDevice();
        RenderSystem.setDevice(new FrontendGpuDevice(new AccessorGlDevice()));
        try {
            // With the OpenGL device set, no reason is returned, but a level with no water still
            // makes prepare return false.
            assertNull(FftOceanRenderer.fftAvailabilityReason());
            renderer = new FftOceanRenderer();
            assertFalse(renderer.prepare(oceanOf(0)));
        } finally {
            renderer.destroy();
            RenderSystem.setDevice(previous);
        }
    }

    @Test
    void theLevelRendererPathPreparesTheWavesOnlyWithOceanPhysics() {
        HiddenGlContext.makeCurrent();
        GpuDevice previous = RenderSystem.getDevice();
        RenderSystem.setDevice(new FrontendGpuDevice(new AccessorGlDevice()));
        int oceanRenderer = ConfigClient.oceanRenderer;
        // oceanRenderer is set to 1 for this test and its old value is restored in finally.
        ConfigClient.oceanRenderer = 1;
        // The pattern match yields null when the level is not a ClientLevel.
        ClientLevel level = oceanOf(16).getLevel() instanceof ClientLevel client ? client : null;
        PhysicsMod.getInstance(level).getPhysicsWorld().getOceanWorld().tick();
        MainRenderer main = new MainRenderer();
        try {
            main.prepareOcean(level, ChunkSectionLayer.TRANSLUCENT);
            RenderPass pass = new RenderPass("ocean", null, List.of(), null);
            FftOceanRenderer.bindActiveMeshPass(pass);
            // oceanPhysics is false here, the value finally restores, so no displacement texture
            // is bound to the pass.
            assertNull(pass.uniforms().get("physics_fft_displacement"), "ocean physics off");

            ConfigClient.oceanPhysics = true;
            // After ocean physics is turned on, beginFrame opens a new frame before the ocean is
            // prepared again.
            FftOceanRenderer.beginFrame();
            main.prepareOcean(level, ChunkSectionLayer.TRANSLUCENT);
            FftOceanRenderer.bindActiveMeshPass(pass);
            assertNotNull(pass.uniforms().get("physics_fft_displacement"));
        } finally {
            ConfigClient.oceanPhysics = false;
            ConfigClient.oceanRenderer = oceanRenderer;
            main.destroy();
            RenderSystem.setDevice(previous);
        }
    }

    @Test
    void theKernelsCompileForTheVulkanPathAsItRewritesThem() throws Exception {
        // The test is skipped when glslangValidator -v exits with a non-zero code.
        org.junit.jupiter.api.Assumptions.assumeTrue(new ProcessBuilder("glslangValidator", "-v").start().waitFor() == 0);
        for (String kernel : new String[] {"spectrum_init", "spectrum_update", "fft", "normal_foam"}) {
            java.nio.file.Path file = java.nio.file.Files.createTempFile(kernel, ".comp");
            // Each of the four kernels is loaded with 128 and written to a temporary .comp file.
            java.nio.file.Files.writeString(file, OceanVulkanShaders.load(kernel, 128));
            // -V compiles to SPIR-V, and merging the error stream puts the validator's messages
            // into the failure text.
            Process process = new ProcessBuilder("glslangValidator", "-V", "-o", file + ".spv", file.toString())
                .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            assertEquals(0, process.waitFor(), kernel + ":\n" + output);
            // Both the source file and the SPIR-V output are deleted after each kernel.
            java.nio.file.Files.delete(file);
            java.nio.file.Files.deleteIfExists(java.nio.file.Path.of(file + ".spv"));
        }
    }

    /** The displacement texture the mesh pass is given, read straight from OpenGL: RGBA floats, layer after layer. */
    private static float[] displacement() {
        RenderPass pass = new RenderPass("ocean", null, List.of(), null);
        // Binding to a fresh pass gives the texture the mesh pass would sample.
        FftOceanRenderer.bindActiveMeshPass(pass);
        GlTexture texture = (GlTexture) ((GpuTextureView) pass.uniforms().get("physics_fft_displacement")).texture();
        // Each texel has four floats, so the count covers width × height × layers × 4 values at
        // mip level 0.
        int count = texture.getWidth(0) * texture.getHeight(0) * texture.getDepthOrLayers() * 4;
        // The off-heap buffer is freed in finally after its contents are copied into a Java array.
        FloatBuffer data = MemoryUtil.memAllocFloat(count);
        try {
            GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, texture.glId());
            GL11C.glGetTexImage(GL30C.GL_TEXTURE_2D_ARRAY, 0, GL11C.GL_RGBA, GL11C.GL_FLOAT, data);
            float[] values = new float[count];
            data.get(values);
            return values;
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    /** The displacement at a point as the four cascades' textures give it (bilinear, horizontal shift undone). */
    private static double[] sample(float[] texels, int size, double x, double z) {
        double phaseX = x, phaseZ = z;
        double[] result = new double[3];
        // Six passes of a fixed-point search find the point whose displaced position lands on (x,
        // z). Each pass after the first starts from x and z minus the horizontal displacement
        // found by the previous pass.
        for (int iteration = 0; iteration <= 5; iteration++) {
            java.util.Arrays.fill(result, 0);
            for (int layer = 0; layer < 4; layer++) {
                double patch = FftOceanSettings.DOMAIN_SIZES[layer];
                // The 0.5 moves to texel centres: with a patch of 64 units and size 64, x 1.3
                // gives texel 0.8, base 0 and weight 0.8.
                double texelX = phaseX / patch * size - 0.5, texelZ = phaseZ / patch * size - 0.5;
                int baseX = (int) Math.floor(texelX), baseZ = (int) Math.floor(texelZ);
                double fx = texelX - baseX, fz = texelZ - baseZ;
                for (int c = 0; c < 3; c++) {
                    double v00 = texels[index(layer, baseX, baseZ, size) + c], v10 = texels[index(layer, baseX + 1, baseZ, size) + c];
                    double v01 = texels[index(layer, baseX, baseZ + 1, size) + c], v11 = texels[index(layer, baseX + 1, baseZ + 1, size) + c];
                    double top = v00 + (v10 - v00) * fx, bottom = v01 + (v11 - v01) * fx;
                    // The bilinear value of each channel is summed over the four cascades.
                    result[c] += top + (bottom - top) * fz;
                }
            }
            // The last pass keeps its result without moving the phase again.
            if (iteration < 5) {
                phaseX = x - result[0];
                phaseZ = z - result[2];
            }
        }
        return result;
    }

    private static int index(int layer, int x, int z, int size) {
        // The layout is layer-major, then the z row, then x, with 4 floats per texel, and floorMod
        // wraps negative coordinates: x -1 with size 64 reads column 63.
        return ((layer * size + Math.floorMod(z, size)) * size + Math.floorMod(x, size)) * 4;
    }
}
