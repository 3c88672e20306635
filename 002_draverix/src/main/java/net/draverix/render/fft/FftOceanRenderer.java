/*
 * Runs the FFT ocean for each rendered frame and hands its results to mesh shaders. `beginFrame`
 * advances a static frame counter. `prepare` creates the simulation and its GPU resources the
 * first time it runs, and after that updates them at most once per frame, then marks this renderer
 * as the static `active` one. The static `cullingPadding` and `bindActiveMeshPass` read that
 * active instance. The expected order is `beginFrame`, `prepare`, `bindActiveMeshPass` for each
 * shader program, then `finishMeshPass`, which puts back the GL bindings that were saved on units
 * 28 to 30 and uniform buffer index 2. Any failure disables the renderer for good.
 */
package net.draverix.render.fft;

import java.nio.ByteBuffer;

import net.draverix.config.ConfigClient;
import net.draverix.opengl.GL32Compat;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.StarterClient;
import net.draverix.physics.ocean.OceanWorld;
import net.draverix.render.gl.AddressMode;
import net.draverix.render.gl.FilterMode;
import net.draverix.render.gl.GlStateSnapshot;
import net.draverix.render.gl.GpuBuffer;
import net.draverix.render.gl.GpuDevice;
import net.draverix.render.gl.GpuSampler;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryStack;

public final class FftOceanRenderer implements AutoCloseable {
    private static final ResourceLocation FOAM =
            ResourceLocation.parse("physicsmod:textures/ocean/foam.png");
    /**
     * Global frame counter that `beginFrame` advances; `prepare` compares it against
     * `updatedFrame` so it does per-frame work only once.
     */
    private static long frame;
    /**
     * Renderer that last succeeded in `prepare` and has not yet ended its pass; the static helpers
     * act only while this is non-null.
     */
    private static FftOceanRenderer active;
    private OceanSimulation simulation;
    private GpuBuffer uniform;
    private GpuSampler linear, mipmapped;
    /**
     * `Long.MIN_VALUE` means nothing has been uploaded yet, so the next `prepare` always runs an
     * update.
     */
    private long updatedFrame = Long.MIN_VALUE;
    private float weather = 1.0f;
    /**
     * Once set, this flag is never cleared, so every later `prepare` returns false.
     */
    private boolean unavailable;
    private boolean bound;
    /**
     * Indexed by unit offset from 28; slot 0 holds the texture that was bound there before and
     * slot 1 the sampler.
     */
    private final int[][] previousTextures = new int[3][2];
    private int previousUniform, previousUniformBinding;
    private long previousStart, previousSize;

    public static void beginFrame() {
        frame++;
    }

    public boolean prepare(PhysicsWorld physics) {
        if (unavailable || physics == null) {
            return false;
        }
        // Nothing to do when the simulation was already updated this frame; the renderer is only
        // marked active again.
        if (simulation != null && updatedFrame == frame) {
            active = this;
            return true;
        }
        // Context and capability checks run on each call that may still need to do work, so a
        // missing context disables the renderer before any GL resources are made.
        String reason = fftAvailabilityReason();
        if (reason != null) {
            disable(reason);
            return false;
        }
        // The snapshot is closed on every exit from this block, including the exception path.
        try (GlStateSnapshot ignored =
                     new GlStateSnapshot(GlStateSnapshot.Profile.FFT_COMPUTE)) {
            if (simulation == null) {
                simulation = new OceanSimulation(ConfigClient.fftOcean);
                uniform = GpuDevice.INSTANCE.createBuffer(
                        () -> "Physics FFT uniforms",
                        GpuBuffer.USAGE_UNIFORM, FftOceanUniform.BYTES);
                linear = new GpuSampler(AddressMode.REPEAT, AddressMode.REPEAT,
                        AddressMode.REPEAT, FilterMode.LINEAR, FilterMode.LINEAR);
                mipmapped = new GpuSampler(AddressMode.REPEAT, AddressMode.REPEAT,
                        AddressMode.REPEAT, FilterMode.LINEAR, FilterMode.LINEAR);
                // This replaces the minification filter set by the constructor with trilinear
                // filtering so the foam textures use their mip chains; magnification stays linear.
                GL32Compat.samplerParameteri(mipmapped.handle, GL11C.GL_TEXTURE_MIN_FILTER,
                        GL11C.GL_LINEAR_MIPMAP_LINEAR);
                int foam = Minecraft.getInstance().getTextureManager()
                        .getTexture(FOAM).getId();
                // The foam image's mip chain is built once here, because units 29 and 30 sample it
                // through the mipmapped sampler.
                GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, foam);
                GL30C.glGenerateMipmap(GL11C.GL_TEXTURE_2D);
            }
            if (updatedFrame != frame) {
                // Settings are synced before `s` is read so this frame's uniforms and wind match
                // the current config.
                ConfigClient.syncFftOceanSettings();
                OceanWorld world = physics.getOceanWorld();
                FftOceanSettings s = ConfigClient.fftOcean;
                weather = world.getFftWeatherAmplitudeScale();
                simulation.update(world.getFftTime(),
                        s.windSpeed * world.getFftSpectrumWindScale());
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    ByteBuffer bytes = stack.calloc(FftOceanUniform.BYTES);
                    // The uniform receives the ocean time multiplied by 1.5, while the simulation
                    // above is given the unscaled time; the foam flag is packed as 1 or 0.
                    new FftOceanUniform(s.wavesAreaScale, s.displacementScale,
                            world.getFftTime() * 1.5f, weather,
                            s.foamTextureContrast, s.foamTextureScaleMultiplier,
                            ConfigClient.oceanFoamOpacity,
                            s.oceanFoam ? 1 : 0,
                            s.fftCascades).write(bytes);
                    GpuDevice.INSTANCE.createCommandEncoder()
                            .writeToBuffer(uniform.slice(), bytes);
                }
                // Recorded after the upload succeeds, so a failed upload is tried again on the
                // next call.
                updatedFrame = frame;
            }
            active = this;
            return true;
        } catch (RuntimeException error) {
            // Resources are released before disabling so that no partly built simulation or buffer
            // stays behind.
            close();
            disable(error.getMessage());
            StarterClient.logger.warn("Could not initialize FFT ocean", error);
            return false;
        }
    }

    /**
     * Clamps displacement × area × wind × max(weather, 1) to between 4 and 48. For example, 1 × 2
     * × 10 × max(0.5, 1) = 20 stays at 20, while 3 × 2 × 10 = 60 is cut down to 48. The result is
     * 0 when no renderer is active.
     */
    public static float cullingPadding() {
        if (active == null) {
            return 0.0f;
        }
        FftOceanSettings s = ConfigClient.fftOcean;
        return Math.max(4.0f, Math.min(48.0f, s.displacementScale
                * s.wavesAreaScale * s.windSpeed
                * Math.max(active.weather, 1.0f)));
    }

    public static void bindActiveMeshPass(int program) {
        if (active != null) {
            active.bind(program);
        }
    }

    private void bind(int program) {
        // Programs that do not declare the block are left alone, with no GL state touched.
        int block = GL31C.glGetUniformBlockIndex(program, "PhysicsFftOcean");
        if (block == -1) {
            return;
        }
        int oldActive = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        // The original bindings are captured only on the first bind of a pass, so later programs
        // do not overwrite them with this renderer's own bindings.
        if (!bound) {
            previousUniform = GL30C.glGetIntegeri(GL31C.GL_UNIFORM_BUFFER_BINDING, 2);
            previousStart = GL32C.glGetInteger64i(GL31C.GL_UNIFORM_BUFFER_START, 2);
            previousSize = GL32C.glGetInteger64i(GL31C.GL_UNIFORM_BUFFER_SIZE, 2);
            // The generic uniform buffer binding is saved too, because `glBindBufferBase` below
            // also changes it.
            previousUniformBinding = GL11C.glGetInteger(GL31C.GL_UNIFORM_BUFFER_BINDING);
            for (int i = 0; i < 3; i++) {
                GL13C.glActiveTexture(GL13C.GL_TEXTURE28 + i);
                // Unit 30 holds the 2D foam texture, and units 28 and 29 hold 2D array textures.
                previousTextures[i][0] = GL11C.glGetInteger(
                        i == 2 ? GL11C.GL_TEXTURE_BINDING_2D : GL30C.GL_TEXTURE_BINDING_2D_ARRAY);
                previousTextures[i][1] = GL32Compat.getActiveSamplerBinding();
            }
            bound = true;
        }
        GL31C.glUniformBlockBinding(program, block, 2);
        GL30C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, 2, uniform.handle());
        int[] ids = {
                simulation.displacementView().texture().handle(),
                simulation.normalFoamView().texture().handle(),
                Minecraft.getInstance().getTextureManager().getTexture(FOAM).getId()
        };
        String[] names = {
                "physics_fft_displacement",
                "physics_fft_normal_foam",
                "physics_fft_foam_texture"
        };
        for (int i = 0; i < 3; i++) {
            GL13C.glActiveTexture(GL13C.GL_TEXTURE28 + i);
            GL11C.glBindTexture(i == 2 ? GL11C.GL_TEXTURE_2D
                    : GL30C.GL_TEXTURE_2D_ARRAY, ids[i]);
            // Displacement on unit 28 uses the plain linear sampler; normal/foam and the foam
            // texture use the mipmapped one.
            GL32Compat.bindSampler(28 + i, i == 0 ? linear.handle : mipmapped.handle);
            // Each sampler uniform points at its unit; a name the program lacks gives location -1,
            // which GL ignores.
            GL20C.glUniform1i(GL20C.glGetUniformLocation(program, names[i]), 28 + i);
        }
        GL13C.glActiveTexture(oldActive);
    }

    /**
     * Restores bindings only if `bind` saved them, and also clears `active` when this renderer
     * holds it, so the static helpers stop acting until the next `prepare`.
     */
    public void finishMeshPass() {
        if (bound) {
            int oldActive = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
            for (int i = 0; i < 3; i++) {
                GL13C.glActiveTexture(GL13C.GL_TEXTURE28 + i);
                GL11C.glBindTexture(
                        i == 2 ? GL11C.GL_TEXTURE_2D : GL30C.GL_TEXTURE_2D_ARRAY,
                        previousTextures[i][0]);
                GL32Compat.bindSampler(28 + i, previousTextures[i][1]);
            }
            // A buffer with a known size is restored as a range binding; otherwise a base binding
            // is used, and 0 simply unbinds index 2.
            if (previousUniform != 0 && previousSize > 0L) {
                GL30C.glBindBufferRange(GL31C.GL_UNIFORM_BUFFER, 2, previousUniform,
                        previousStart, previousSize);
            } else {
                GL30C.glBindBufferBase(GL31C.GL_UNIFORM_BUFFER, 2, previousUniform);
            }
            // The generic binding is restored last, because the indexed calls above also overwrote
            // it.
            GL15C.glBindBuffer(GL31C.GL_UNIFORM_BUFFER, previousUniformBinding);
            GL13C.glActiveTexture(oldActive);
            bound = false;
        }
        if (active == this) {
            active = null;
        }
    }

    public static boolean supportsFftOcean() {
        return fftAvailabilityReason() == null;
    }

    /**
     * Returns null when the FFT ocean can run. The listed exceptions, which come from querying
     * without a current context, are turned into a message instead of being thrown.
     */
    public static String fftAvailabilityReason() {
        try {
            return OceanComputeBackend.unavailableReason();
        } catch (IllegalStateException | NullPointerException invalidContext) {
            return "No current OpenGL context";
        }
    }

    private void disable(String reason) {
        unavailable = true;
        // Also switches the configured ocean renderer to 0.
        ConfigClient.oceanRenderer = 0;
        StarterClient.logger.warn("FFT ocean disabled: {}", reason);
    }

    public static void requestEncoderCacheReset() {
    }

    public void destroy() {
        close();
    }

    @Override
    public void close() {
        // Bindings are restored before the textures and sampler they refer to are released.
        // Afterwards the fields are nulled and `updatedFrame` is reset so that a later `prepare`
        // rebuilds everything; `unavailable` is left unchanged.
        finishMeshPass();
        if (simulation != null) {
            simulation.close();
        }
        if (uniform != null) {
            uniform.close();
        }
        if (linear != null) {
            linear.close();
        }
        if (mipmapped != null) {
            mipmapped.close();
        }
        simulation = null;
        uniform = null;
        linear = null;
        mipmapped = null;
        updatedFrame = Long.MIN_VALUE;
    }
}
