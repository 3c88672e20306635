/*
 * Drives the GPU ocean simulation for the mesh pass and exposes it to static render hooks.
 * beginFrame advances a frame counter. prepare then lazily creates the simulation and a uniform
 * buffer and advances them at most once per frame. It also marks this instance active so
 * bindActiveMeshPass and cullingPadding can reach it until finishMeshPass. A failure or
 * unsupported backend disables the instance until destroy resets it, and a frame without a
 * successful prepare makes the CPU sampler drop its snapshot.
 */
package net.draverix.render.fft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;

import net.draverix.compat.Iris;
import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.StarterClient;
import net.draverix.physics.ocean.OceanWorld;
import net.draverix.render.shader.PhysicsShaders;
import net.draverix.render.texture.SingleChannelTexture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.texture.TextureHandle;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public final class FftOceanRenderer implements AutoCloseable {
    private static final Identifier FOAM_TEXTURE = Identifier.fromNamespaceAndPath("physicsmod", "textures/ocean/foam.png");
    /**
     * Remembers which texture manager already has the foam provider, so registration happens once
     * per manager rather than once per instance.
     */
    private static TextureManager registeredTextureManager;
    /**
     * Non-null only between a successful prepare and finishMeshPass or teardown; volatile because
     * the static hooks read it.
     */
    private static volatile FftOceanRenderer activeRenderer;
    private static volatile long renderFrameGeneration;
    /**
     * Starts at Long.MIN_VALUE so the first beginFrame sees no prepared frame and clears the
     * snapshot.
     */
    private static volatile long preparedFrameGeneration = Long.MIN_VALUE;
    private static volatile boolean encoderCacheResetRequested;
    private OceanSimulation simulation;
    private DynamicGpuDataStorageMapped<FftOceanUniform> uniforms;
    private GpuBufferSlice uniformSlice;
    /**
     * Generation of the last frame whose simulation and uniform were written; Long.MIN_VALUE means
     * nothing was written since the resources were created.
     */
    private long lastSimulationFrame = Long.MIN_VALUE;
    private float simulationTime;
    private float weatherAmplitudeScale = 1.0F;
    private boolean unavailable;
    private boolean availabilityLogged;

    public FftOceanRenderer() {
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        if (registeredTextureManager != manager) {
            manager.registerProvider(FOAM_TEXTURE, new SingleChannelTexture());
            manager.getTexture(FOAM_TEXTURE);
            registeredTextureManager = manager;
        }
    }
    /** A frame in which no FFT ocean was prepared leaves the CPU sampler to its waves without a snapshot. */
    public static void beginFrame() {
        // Compares before incrementing: if the frame that is ending never reached a successful
        // prepare, the snapshot may be stale, so the CPU sampler falls back to its analytic waves.
        if (preparedFrameGeneration != renderFrameGeneration) FftOceanCpuSampler.clearGpuSnapshot();
        renderFrameGeneration++;
    }
    public boolean prepare(PhysicsWorld physics) {
        // Once disabled, an instance stays off until destroy clears unavailable.
        if (unavailable || physics == null) return false;
        String reason = fftAvailabilityReason();
        if (reason != null) {
            disable(reason);
            return false;
        }
        OceanWorld world = physics.getOceanWorld();
        // No ocean meshes means nothing to draw, which returns false without disabling.
        if (world == null || world.getOceanMeshes().isEmpty()) return false;
        // Captured first so the generation recorded as prepared matches the frame the update used.
        long frame = renderFrameGeneration;
        try {
            ensureResources();
            update(world, frame);
            // This instance and the prepared generation are published only after success, so
            // static hooks never bind half-built resources.
            activeRenderer = this;
            preparedFrameGeneration = frame;
            return true;
        } catch (RuntimeException error) {
            // On failure the instance is unpublished, an encoder cache reset is requested,
            // resources are released with any cleanup error attached as suppressed, and the FFT
            // path is disabled.
            if (activeRenderer == this) activeRenderer = null;
            requestEncoderCacheReset();
            try {
                closeResources();
            } catch (RuntimeException cleanupError) {
                error.addSuppressed(cleanupError);
            }
            disable("the active graphics backend could not prepare its FFT resources");
            StarterClient.logger.warn("Disabling FFT ocean because its graphics backend could not render", error);
            return false;
        }
    }
    public void finishMeshPass() {
        if (activeRenderer == this) {
            activeRenderer = null;
        }
    }

    public static float cullingPadding() {
        FftOceanRenderer renderer = activeRenderer;
        if (renderer == null || renderer.simulation == null) {
            return 0.0F;
        }
        FftOceanSettings settings = ConfigClient.fftOcean;
        // Extra culling margin for vertex displacement. With defaults, 1 * 1 * 7.3 * max(weather,
        // 1) = 7.3, clamped to [4, 48]; weather below 1 never shrinks it.
        return Math.max(4.0F, Math.min(48.0F,
            settings.displacementScale * settings.wavesAreaScale * settings.windSpeed
                * Math.max(renderer.weatherAmplitudeScale, 1.0F)));
    }

    public static void bindActiveMeshPass(RenderPass pass) {
        FftOceanRenderer renderer = activeRenderer;
        // Does nothing unless a prepared renderer with a written uniform slice is active.
        if (renderer == null || renderer.simulation == null || renderer.uniformSlice == null) {
            return;
        }
        pass.setUniform("PhysicsFftOcean", renderer.uniformSlice);
        pass.setUniform("physics_fft_displacement", renderer.simulation.displacementView(),
            RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR, false));
        pass.setUniform("physics_fft_normal_foam", renderer.simulation.normalFoamView(),
            RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR, true));
        TextureHandle foam = Minecraft.getInstance().getTextureManager().getTexture(FOAM_TEXTURE);
        pass.setUniform("physics_fft_foam_texture", foam.textureView(), foam.sampler());
    }
    public static boolean supportsFftOcean() {
        return fftAvailabilityReason() == null;
    }

    public static String fftAvailabilityReason() {
        try {
            return OceanComputeBackend.unavailableReason();
        } catch (IllegalStateException | NullPointerException error) {
            return "the active graphics device could not be queried";
        }
    }
    private void ensureResources() {
        if (simulation != null) return;
        // The mesh pipeline must compile, through Iris when it is present, before any GPU
        // resources are made.
        if ((StarterClient.iris()
            ? Iris.getCompiledPipelineNullableWithoutShaderOverride(PhysicsShaders.PHYSICS_OCEAN_FFT_PIPELINE)
            : RenderSystem.getCompiledPipelineNullable(PhysicsShaders.PHYSICS_OCEAN_FFT_PIPELINE)) == null) {
            throw new IllegalStateException("Cannot compile the FFT ocean mesh pipeline");
        }
        OceanSimulation newSimulation = new OceanSimulation(ConfigClient.fftOcean);
        DynamicGpuDataStorageMapped<FftOceanUniform> newUniforms = null;
        try {
            // Fields are assigned only after both objects exist; if creating the uniform storage
            // throws, the new simulation is closed and the error rethrown, leaving the fields
            // null.
            newUniforms = new DynamicGpuDataStorageMapped<>("Physics FFT Ocean", FftOceanUniform.BYTES, 128, 2);
            simulation = newSimulation;
            uniforms = newUniforms;
        } catch (RuntimeException | Error error) {
            if (newUniforms != null) newUniforms.close();
            newSimulation.close();
            throw error;
        }
    }
    private void update(OceanWorld world, long frame) {
        // Settings are synced on every call, even when this frame was already simulated.
        ConfigClient.syncFftOceanSettings();
        if (lastSimulationFrame == frame) return;
        // The storage's frame is ended only after at least one write since creation.
        if (lastSimulationFrame != Long.MIN_VALUE) {
            uniforms.endFrame();
        }
        simulationTime = world.getFftTime();
        weatherAmplitudeScale = world.getFftWeatherAmplitudeScale();
        FftOceanSettings settings = ConfigClient.fftOcean;
        // The spectrum wind is the configured wind speed scaled by the world's factor, so the
        // world can strengthen the waves.
        simulation.update(simulationTime, settings.windSpeed * world.getFftSpectrumWindScale());
        // The new slice replaces the previous one each frame and is what bindActiveMeshPass binds.
        uniformSlice = uniforms.writeData(new FftOceanUniform(
            settings.wavesAreaScale,
            settings.displacementScale,
            simulationTime * 1.5F,
            weatherAmplitudeScale,
            settings.foamTextureContrast,
            settings.foamTextureScaleMultiplier,
            ConfigClient.oceanFoamOpacity,
            settings.oceanFoam ? 1 : 0,
            settings.fftCascades
        ));
        lastSimulationFrame = frame;
    }
    private void disable(String reason) {
        unavailable = true;
        // The reason is logged only once per instance until destroy.
        if (!availabilityLogged) {
            StarterClient.logger.warn("Disabling FFT ocean: {}", reason);
            availabilityLogged = true;
        }
    }

    public static void requestEncoderCacheReset() {
        encoderCacheResetRequested = true;
    }

    /**
     * Returns the pending request and clears it, so each request is acted on once.
     */
    public static boolean consumeEncoderCacheReset() {
        boolean requested = encoderCacheResetRequested;
        encoderCacheResetRequested = false;
        return requested;
    }

    public static void clearEncoderCacheReset() {
        encoderCacheResetRequested = false;
    }

    @Override
    public void close() {
        destroy();
    }
    public void destroy() {
        // Availability is reset so a later prepare re-checks the backend and may rebuild
        // resources.
        if (activeRenderer == this) activeRenderer = null;
        clearEncoderCacheReset();
        closeResources();
        unavailable = false;
        availabilityLogged = false;
    }

    private void closeResources() {
        // The finally block clears every field even if closing the simulation throws. Resetting
        // lastSimulationFrame stops the next update from ending a frame on new storage that never
        // wrote one.
        try {
            if (simulation != null) {
                simulation.close();
            }
        } finally {
            simulation = null;
            if (uniforms != null) {
                uniforms.close();
                uniforms = null;
            }
            uniformSlice = null;
            lastSimulationFrame = Long.MIN_VALUE;
        }
    }
}
