/*
 * Runs a GPU FFT ocean simulation over four cascades and, at a throttled rate, copies the
 * displacement result back to the CPU. Each update rebuilds textures, compiled kernels and
 * bindings when the configured resolution changes. It then collects finished readbacks and records
 * the frame's passes inside one backend frame: spectrum initialization (only when spectrum inputs
 * changed), spectrum update, two FFT passes and normal/foam generation. The normal/foam output
 * alternates between two textures so each pass can read the previous result. Three reusable
 * readback slots each carry a fence, a sequence number and the settings they were taken under.
 * Only the newest completed slot that matches the current spectrum revision is published to
 * FftOceanCpuSampler.
 */
package net.draverix.render.fft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.OptionalDouble;

public final class OceanSimulation implements AutoCloseable {
    public static final int CASCADE_COUNT = 4;

    /**
     * Kernel names indexed by program slot; update dispatches slots 0 to 3 in this order, with
     * slot 2 used twice.
     */
    private static final String[] KERNELS = {
            "spectrum_init", "spectrum_update", "fft", "normal_foam"
    };
    // Texture indices per binding set: three sampled views followed by four writable views.
    private static final int[][] BINDING_TEXTURES = {
            {0, 0, 0, 0, 2, 3, 7},
            {0, 0, 0, 1, 2, 3, 7},
            {1, 2, 3, 4, 5, 6, 7},
            {4, 5, 6, 1, 2, 3, 7},
            {7, 9, 0, 8, 2, 3, 7},
            {7, 8, 0, 9, 2, 3, 7}
    };
    /**
     * Rotation changes smaller than this, measured the short way around the circle, keep the
     * existing spectrum.
     */
    private static final float WIND_ROTATION_REBUILD_THRESHOLD_DEGREES = 3.0F;
    /**
     * A 50 ms minimum gap between readback copies, so at most about 20 are queued per second.
     */
    private static final long READBACK_INTERVAL_NANOS = 50_000_000L;

    private final FftOceanSettings settings;
    private final GpuDevice device;
    private final OceanComputeBackend backend;
    private final GpuSampler sampler;
    /**
     * Textures 0 and 7 to 9 are RGBA16F and the rest use the backend's intermediate format.
     * Texture 7 is the displacement that gets read back, and 8 and 9 are the alternating
     * normal/foam targets with full mip chains.
     */
    private final OceanTexture[] textures = new OceanTexture[10];
    private final OceanComputeBackend.Program[] programs =
            new OceanComputeBackend.Program[KERNELS.length];
    private final OceanComputeBackend.Bindings[] bindings = new OceanComputeBackend.Bindings[6];
    private final Readback[] readbacks = {new Readback(), new Readback(), new Readback()};
    private int resolution;
    /**
     * Which of textures 8 and 9 (as 0 or 1) holds the latest normal/foam result.
     */
    private int currentNormal;
    /**
     * The MIN_VALUE revision and the NaN wind fields never match real settings, so the first
     * update after a rebuild always runs spectrum initialization.
     */
    private int spectrumRevision = Integer.MIN_VALUE;
    private float initializedWindSpeed = Float.NaN;
    private float initializedWindRotation = Float.NaN;
    private long lastReadbackNanos;
    /**
     * nextReadbackSequence numbers copies as they are queued. publishedReadbackSequence is the
     * newest one handed to the CPU sampler, so an older copy that completes later is ignored.
     */
    private long nextReadbackSequence;
    private long publishedReadbackSequence;
    private boolean closed;

    public OceanSimulation(FftOceanSettings settings) {
        this.settings = settings;
        this.device = RenderSystem.getDevice();
        OceanComputeBackend createdBackend = OceanComputeBackend.create();
        this.backend = createdBackend;
        try {
            this.sampler = device.createSampler(
                    AddressMode.REPEAT,
                    AddressMode.REPEAT,
                    FilterMode.LINEAR,
                    FilterMode.LINEAR,
                    1,
                    OptionalDouble.empty());
        } catch (RuntimeException | Error error) {
            // Closes the backend before rethrowing if sampler creation fails, so nothing created
            // here is left open.
            createdBackend.close();
            throw error;
        }
    }

    public void update(double applicationTimeSeconds, float effectiveWindSpeed) {
        if (closed) {
            throw new IllegalStateException("FFT ocean is closed");
        }
        ensureResources();
        consumeReadbacks();
        // Wind speed is clamped to at least 0.1, so zero or negative input still drives a valid
        // spectrum.
        effectiveWindSpeed = Math.max(0.1F, effectiveWindSpeed);
        OceanComputeParameters parameters = new OceanComputeParameters(
                resolution,
                settings.fftCascades,
                (float) (applicationTimeSeconds * settings.timeScale * 1.5D),
                false,
                effectiveWindSpeed,
                settings.windTurbulence,
                settings.windRotationDegrees,
                settings.oceanFoamStrength,
                settings.oceanFoamLifetimeMultiplier);
        // The group count per axis is rounded up to cover every texel: resolution 128 gives 16
        // groups, and 100 would give 13.
        int groups = (resolution + 7) / 8;
        Readback queuedReadback = null;
        backend.beginFrame();
        try {
            // The spectrum is rebuilt on a revision change, on the first frame (NaN fields), on a
            // wind-speed drift of 0.01 or more, or on a rotation of 3 degrees or more. The
            // initialized values are updated only here, so slow drift accumulates until it crosses
            // a threshold.
            if (spectrumRevision != settings.spectrumRevision
                    || !Float.isFinite(initializedWindSpeed)
                    || Math.abs(initializedWindSpeed - effectiveWindSpeed) >= 0.01F
                    || angularDistanceDegrees(initializedWindRotation, settings.windRotationDegrees)
                    >= WIND_ROTATION_REBUILD_THRESHOLD_DEGREES) {
                backend.dispatch(programs[0], bindings[0], parameters, groups, groups, settings.fftCascades);
                // Each barrier makes the next dispatch see the previous dispatch's writes; without
                // them, passes could read half-written textures.
                backend.computeBarrier();
                spectrumRevision = settings.spectrumRevision;
                initializedWindSpeed = effectiveWindSpeed;
                initializedWindRotation = settings.windRotationDegrees;
            }
            backend.dispatch(programs[1], bindings[1], parameters, groups, groups, settings.fftCascades);
            backend.computeBarrier();

            // The FFT kernel runs twice: first with vertical=false as 1 by resolution groups, then
            // with vertical=true as resolution by 1. The second pass reads textures 4 to 6 written
            // by the first.
            backend.dispatch(
                    programs[2],
                    bindings[2],
                    parameters.withVertical(false),
                    1,
                    resolution,
                    settings.fftCascades);
            backend.computeBarrier();
            backend.dispatch(
                    programs[2],
                    bindings[3],
                    parameters.withVertical(true),
                    resolution,
                    1,
                    settings.fftCascades);
            backend.computeBarrier();

            // Writing into the other normal texture lets the pass sample the previous result
            // (bindings 4 and 5 read 9 and 8 and write 8 and 9, respectively).
            int targetNormal = 1 - currentNormal;
            backend.dispatch(
                    programs[3],
                    bindings[4 + targetNormal],
                    parameters,
                    groups,
                    groups,
                    settings.fftCascades);
            // Mipmaps are regenerated from the new level 0 so the full-chain view returned by
            // normalFoamView stays consistent.
            backend.generateMipmaps(textures[8 + targetNormal].texture);
            currentNormal = targetNormal;
            queuedReadback = enqueueReadback();
        } finally {
            // A fence is requested only when a copy was queued. The finally block ends the frame
            // even if a dispatch throws, and the fence is attached to the slot so consumeReadbacks
            // can poll it.
            GpuFence fence = backend.endFrame(queuedReadback != null);
            if (queuedReadback != null) {
                queuedReadback.fence = fence;
            }
        }
    }

    public GpuTextureView displacementView() {
        return textures[7].view;
    }

    public GpuTextureView normalFoamView() {
        return textures[8 + currentNormal].view;
    }

    private void ensureResources() {
        int requestedResolution = settings.simulationResolution;
        // programs[2] is null after destroyResources, so a failed or closed setup is rebuilt even
        // when the resolution is unchanged.
        if (resolution == requestedResolution && programs[2] != null) {
            return;
        }
        if (resolution != 0) {
            // Waits only when earlier resources exist, so GPU work still using them finishes
            // before they are closed.
            backend.waitIdle();
        }
        destroyResources();
        resolution = requestedResolution;
        try {
            for (int i = 0; i < programs.length; i++) {
                programs[i] = backend.compile(KERNELS[i], resolution);
            }
            for (int i = 0; i < textures.length; i++) {
                GpuFormat format = i == 0 || i >= 7
                        ? GpuFormat.RGBA16_FLOAT
                        : backend.intermediateFormat();
                // The normal textures get a full mip chain of 1 + log2(resolution) levels, for
                // example 8 levels at 128.
                int mipLevels = i >= 8 ? 1 + Integer.numberOfTrailingZeros(resolution) : 1;
                textures[i] = new OceanTexture("FFT ocean #" + i, format, mipLevels);
            }
            backend.resetBindings(bindings.length);
            for (int i = 0; i < bindings.length; i++) {
                GpuTextureView[] sampled = new GpuTextureView[3];
                GpuTextureView[] writable = new GpuTextureView[4];
                for (int binding = 0; binding < sampled.length; binding++) {
                    // Sampled slots get the full-mip view, while writable slots below get the
                    // level-0-only view.
                    sampled[binding] = textures[BINDING_TEXTURES[i][binding]].view;
                }
                for (int binding = 0; binding < writable.length; binding++) {
                    writable[binding] = textures[
                            BINDING_TEXTURES[i][binding + sampled.length]].baseView;
                }
                bindings[i] = backend.createBindings(sampled, writable, sampler);
            }
            // Holds every texel of every cascade, for example 128*128*4 texels at 8 bytes each,
            // which is 524288 bytes. multiplyExact throws instead of wrapping on overflow.
            int readbackBytes = Math.multiplyExact(
                    Math.multiplyExact(resolution * resolution, CASCADE_COUNT),
                    GpuFormat.RGBA16_FLOAT.blockSize());
            for (Readback readback : readbacks) {
                readback.buffer = device.createBuffer(
                        () -> "FFT ocean readback",
                        9,
                        readbackBytes);
            }
            backend.beginFrame();
            try {
                // Both normal targets are filled before first use, so the first normal pass
                // samples defined data.
                backend.clear(textures[8].texture, 0.5F, 0.0F, 0.5F, 1.0F);
                backend.clear(textures[9].texture, 0.5F, 0.0F, 0.5F, 1.0F);
            } finally {
                backend.endFrame(false);
            }
            currentNormal = 0;
            spectrumRevision = Integer.MIN_VALUE;
            initializedWindSpeed = Float.NaN;
            initializedWindRotation = Float.NaN;
            // Drops any CPU snapshot taken at the old resolution.
            FftOceanCpuSampler.clearGpuSnapshot();
        } catch (RuntimeException | Error error) {
            // Partial resources are released, and resolution returns to 0 so the next update
            // retries the whole setup.
            destroyResources();
            throw error;
        }
    }

    /**
     * Returns null when the last copy was under 50 ms ago or all three slots still await their
     * fence. Otherwise it queues a copy of texture 7 into the first free slot and stamps the slot
     * with the settings in force now. A lastReadbackNanos of 0 means no copy has been made yet.
     */
    private Readback enqueueReadback() {
        long now = System.nanoTime();
        if (lastReadbackNanos != 0L && now - lastReadbackNanos < READBACK_INTERVAL_NANOS) {
            return null;
        }
        for (Readback readback : readbacks) {
            if (readback.fence != null) {
                continue;
            }
            backend.copyTextureToBuffer(textures[7].texture, readback.buffer);
            readback.sequence = ++nextReadbackSequence;
            readback.revision = settings.spectrumRevision;
            readback.scale = settings.wavesAreaScale * settings.displacementScale;
            for (int domain = 0; domain < CASCADE_COUNT; domain++) {
                readback.domains[domain] =
                        FftOceanSettings.DOMAIN_SIZES[domain] * settings.wavesAreaScale;
            }
            lastReadbackNanos = now;
            return readback;
        }
        return null;
    }

    private void consumeReadbacks() {
        Readback newest = null;
        for (Readback readback : readbacks) {
            // A zero timeout polls without blocking, so unfinished copies are skipped until a
            // later update.
            if (readback.fence == null || !readback.fence.awaitCompletion(0L)) {
                continue;
            }
            readback.fence.close();
            readback.fence = null;
            // Every completed slot is freed, but a slot from an older spectrum revision or one not
            // newer than the last published sequence is discarded unread.
            if (readback.revision == settings.spectrumRevision
                    && readback.sequence > publishedReadbackSequence
                    && (newest == null || readback.sequence > newest.sequence)) {
                newest = readback;
            }
        }
        if (newest == null) {
            return;
        }
        float[] displacement;
        try (GpuBufferSlice.MappedView mapped = newest.buffer.slice().map(true, false)) {
            // The pixel count covers all cascades; decoding keeps three channels per pixel and
            // drops the fourth.
            displacement = OceanHalfFloat.decodeRgb(
                    mapped.data(),
                    resolution * resolution * CASCADE_COUNT);
        }
        FftOceanCpuSampler.publishGpuSnapshot(
                resolution,
                newest.domains,
                newest.scale,
                displacement);
        publishedReadbackSequence = newest.sequence;
    }

    /**
     * For example, 350 and 10 give 340 % 360 = 340 and then min(340, 20) = 20. A NaN input returns
     * infinity, which always forces a rebuild.
     */
    private static float angularDistanceDegrees(float first, float second) {
        if (!Float.isFinite(first) || !Float.isFinite(second)) {
            return Float.POSITIVE_INFINITY;
        }
        float distance = Math.abs(first - second) % 360.0F;
        return Math.min(distance, 360.0F - distance);
    }

    /**
     * Fences and buffers are closed first, bindings are only dropped, and programs and textures
     * are closed. Zeroing resolution forces ensureResources to rebuild, and zeroing
     * lastReadbackNanos lets the next copy run immediately.
     */
    private void destroyResources() {
        for (Readback readback : readbacks) {
            if (readback.fence != null) {
                readback.fence.close();
                readback.fence = null;
            }
            if (readback.buffer != null) {
                readback.buffer.close();
                readback.buffer = null;
            }
        }
        for (int i = 0; i < bindings.length; i++) {
            bindings[i] = null;
        }
        for (int i = 0; i < programs.length; i++) {
            if (programs[i] != null) {
                programs[i].close();
                programs[i] = null;
            }
        }
        for (int i = 0; i < textures.length; i++) {
            if (textures[i] != null) {
                textures[i].close();
                textures[i] = null;
            }
        }
        resolution = 0;
        lastReadbackNanos = 0L;
        FftOceanCpuSampler.clearGpuSnapshot();
    }

    @Override
    public void close() {
        // A second call does nothing. The nested finally blocks close the backend and then the
        // sampler even if waiting or destruction throws.
        if (closed) {
            return;
        }
        closed = true;
        try {
            backend.waitIdle();
            destroyResources();
        } finally {
            try {
                backend.close();
            } finally {
                sampler.close();
            }
        }
    }

    /**
     * A texture array with CASCADE_COUNT layers sized from the current resolution field, so
     * resolution must be set before construction. view spans all mip levels; baseView spans level
     * 0 only and is the same object when there is one level.
     */
    private final class OceanTexture implements AutoCloseable {
        final GpuTexture texture;
        final GpuTextureView view;
        final GpuTextureView baseView;

        OceanTexture(String label, GpuFormat format, int mipLevels) {
            int usage = 775;
            texture = device.createTexture(
                    label,
                    usage,
                    format,
                    resolution,
                    resolution,
                    CASCADE_COUNT,
                    mipLevels);
            GpuTextureView fullView = null;
            try {
                fullView = device.createTextureView(texture);
                view = fullView;
                baseView = mipLevels == 1 ? fullView : device.createTextureView(texture, 0, 1);
            } catch (RuntimeException | Error error) {
                if (fullView != null) {
                    fullView.close();
                }
                texture.close();
                throw error;
            }
        }

        @Override
        public void close() {
            // The base view is closed separately only when it is a distinct object, so a
            // single-level texture's view is not closed twice.
            if (baseView != view) {
                baseView.close();
            }
            view.close();
            texture.close();
        }
    }

    /**
     * A non-null fence means the slot's copy is in flight and the slot cannot be reused. The other
     * fields record the settings the copy was taken under.
     */
    private static final class Readback {
        GpuBuffer buffer;
        GpuFence fence;
        long sequence;
        int revision;
        float scale;
        final float[] domains = new float[CASCADE_COUNT];
    }
}
