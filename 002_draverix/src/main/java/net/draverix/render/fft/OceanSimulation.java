/*
 * Runs a multi-cascade FFT ocean on the GPU and keeps its output textures for rendering. Each
 * update rebuilds resources when the requested resolution changes, collects finished displacement
 * readbacks and publishes the newest to FftOceanCpuSampler, then dispatches spectrum rebuild (only
 * when settings or wind changed), spectrum update, horizontal and vertical FFT passes and a
 * normal/foam pass. The normal/foam pass alternates between textures 8 and 9, each time reading
 * the other one, and texture 7 holds displacement. About every 50 ms the displacement texture is
 * copied into one of three buffers guarded by a fence, so the CPU side never blocks on the GPU.
 */
package net.draverix.render.fft;

import java.util.OptionalDouble;

import net.draverix.render.gl.AddressMode;
import net.draverix.render.gl.FilterMode;
import net.draverix.render.gl.GpuBuffer;
import net.draverix.render.gl.GpuBufferSlice;
import net.draverix.render.gl.GpuDevice;
import net.draverix.render.gl.GpuFence;
import net.draverix.render.gl.GpuFormat;
import net.draverix.render.gl.GpuSampler;
import net.draverix.render.gl.GpuTexture;
import net.draverix.render.gl.GpuTextureView;

public final class OceanSimulation implements AutoCloseable {

	public static final int CASCADE_COUNT = 4;

	/**
	 * Index in this array is also the index into programs.
	 */
	private static final String[] KERNELS = {
			"spectrum_init",
			"spectrum_update",
			"fft",
			"normal_foam"
	};

	/**
	 * One row per binding set: the first three entries are sampled texture indices, the last four
	 * writable ones. Rows 0 and 1 serve spectrum init and update, rows 2 and 3 the horizontal and
	 * vertical FFT (2 reads 1-3 and writes 4-7, 3 reads 4-6 and writes 1-3 and 7), and rows 4 and
	 * 5 the normal/foam pass, where row 4 samples texture 9 and writes 8 and row 5 does the
	 * reverse.
	 */
	private static final int[][] BINDING_TEXTURES = {
			{0, 0, 0, 0, 2, 3, 7},
			{0, 0, 0, 1, 2, 3, 7},
			{1, 2, 3, 4, 5, 6, 7},
			{4, 5, 6, 1, 2, 3, 7},
			{7, 9, 0, 8, 2, 3, 7},
			{7, 8, 0, 9, 2, 3, 7}
	};
	private static final float WIND_ROTATION_REBUILD_THRESHOLD_DEGREES = 3.0F;
	/**
	 * 50 ms, so at most about 20 readbacks are started per second.
	 */
	private static final long READBACK_INTERVAL_NANOS = 50_000_000L;

	private final FftOceanSettings settings;
	private final GpuDevice device;
	private final OceanComputeBackend backend;
	private final GpuSampler sampler;
	private final OceanTexture[] textures = new OceanTexture[10];
	private final OceanComputeBackend.Program[] programs = new OceanComputeBackend.Program[4];
	private final OceanComputeBackend.Bindings[] bindings = new OceanComputeBackend.Bindings[6];
	private final Readback[] readbacks = {new Readback(), new Readback(), new Readback()};

	private int resolution;
	private int currentNormal;
	/**
	 * MIN_VALUE and the NaN wind values below force a spectrum rebuild on the next update.
	 */
	private int spectrumRevision = Integer.MIN_VALUE;
	private float initializedWindSpeed = Float.NaN;
	private float initializedWindRotation = Float.NaN;
	private long lastReadbackNanos;
	private long nextReadbackSequence;
	private long publishedReadbackSequence;
	private boolean closed;

	public OceanSimulation(FftOceanSettings settings) {
		this.settings = settings;
		this.device = GpuDevice.INSTANCE;
		this.backend = OceanComputeBackend.create();
		// If creating the sampler throws, the already created backend is closed before rethrowing.
		try {
			this.sampler = device.createSampler(
					AddressMode.REPEAT,
					AddressMode.REPEAT,
					FilterMode.LINEAR,
					FilterMode.LINEAR,
					1,
					OptionalDouble.empty()
			);
		} catch (RuntimeException | Error exception) {
			backend.close();
			throw exception;
		}
	}

	public void update(double applicationTimeSeconds, float effectiveWindSpeed) {
		if (closed) {
			throw new IllegalStateException("FFT ocean is closed");
		}

		ensureResources();
		consumeReadbacks();
		// Wind speed is clamped to at least 0.1 before it reaches the kernels and the rebuild
		// check.
		effectiveWindSpeed = Math.max(0.1F, effectiveWindSpeed);

		// Simulation time is application time times timeScale times 1.5, narrowed to float.
		OceanComputeParameters parameters = new OceanComputeParameters(
				resolution,
				settings.fftCascades,
				(float) (applicationTimeSeconds * settings.timeScale * 1.5),
				false,
				effectiveWindSpeed,
				settings.windTurbulence,
				settings.windRotationDegrees,
				settings.oceanFoamStrength,
				settings.oceanFoamLifetimeMultiplier
		);
		// Rounds up to whole 8-wide groups, e.g. resolution 256 gives 32 and 100 gives 13.
		int groups = (resolution + 7) / 8;
		Readback queuedReadback = null;

		backend.beginFrame();
		try {
			// Rebuilds the initial spectrum when the revision changed, no wind was recorded yet,
			// wind speed moved by 0.01 or more, or rotation moved by at least 3 degrees on the
			// circle.
			if (spectrumRevision != settings.spectrumRevision ||
					!Float.isFinite(initializedWindSpeed) ||
					Math.abs(initializedWindSpeed - effectiveWindSpeed) >= 0.01F ||
					angularDistanceDegrees(initializedWindRotation, settings.windRotationDegrees) >=
							WIND_ROTATION_REBUILD_THRESHOLD_DEGREES) {
				backend.dispatch(programs[0], bindings[0], parameters, groups, groups, settings.fftCascades);
				backend.computeBarrier();
				spectrumRevision = settings.spectrumRevision;
				initializedWindSpeed = effectiveWindSpeed;
				initializedWindRotation = settings.windRotationDegrees;
			}

			backend.dispatch(programs[1], bindings[1], parameters, groups, groups, settings.fftCascades);
			backend.computeBarrier();
			// One group per row for the horizontal pass and one per column for the vertical pass,
			// with the cascade count as the z dimension.
			backend.dispatch(programs[2], bindings[2], parameters.withVertical(false), 1, resolution, settings.fftCascades);
			backend.computeBarrier();
			backend.dispatch(programs[2], bindings[3], parameters.withVertical(true), resolution, 1, settings.fftCascades);
			backend.computeBarrier();

			// The new normal/foam target becomes visible through normalFoamView only after its
			// mipmaps are generated.
			int targetNormal = 1 - currentNormal;
			backend.dispatch(programs[3], bindings[4 + targetNormal], parameters, groups, groups, settings.fftCascades);
			backend.generateMipmaps(textures[8 + targetNormal].texture);
			currentNormal = targetNormal;
			queuedReadback = enqueueReadback();
		} finally {
			// A fence is requested only when a copy was queued; if the body threw before that
			// point, no readback is left waiting on a fence.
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
		// Also rebuilds when programs[2] is null, which is the state after destroyResources or a
		// failed build.
		if (resolution == requestedResolution && programs[2] != null) {
			return;
		}
		// Only waits for the GPU when earlier resources exist; resolution 0 means none do.
		if (resolution != 0) {
			backend.waitIdle();
		}
		destroyResources();
		resolution = requestedResolution;
		int programIndex = 0;

		try {
			for (; programIndex < programs.length; programIndex++) {
				programs[programIndex] = backend.compile(KERNELS[programIndex], resolution);
			}
			for (int textureIndex = 0; textureIndex < textures.length; textureIndex++) {
				GpuFormat format = textureIndex == 0 || textureIndex >= 7
						? GpuFormat.RGBA16_FLOAT
						: backend.intermediateFormat();
				// One level per halving while the size stays even, e.g. 256 gives 9 levels down to
				// 1 and 96 gives 6 levels down to 3.
				int mipLevels = textureIndex >= 8 ? 1 + Integer.numberOfTrailingZeros(resolution) : 1;
				textures[textureIndex] = new OceanTexture("FFT ocean #" + textureIndex, format, mipLevels);
			}
			backend.resetBindings(bindings.length);

			for (int set = 0; set < bindings.length; set++) {
				GpuTextureView[] sampled = new GpuTextureView[3];
				GpuTextureView[] writable = new GpuTextureView[4];
				for (int sampledIndex = 0; sampledIndex < sampled.length; sampledIndex++) {
					sampled[sampledIndex] = textures[BINDING_TEXTURES[set][sampledIndex]].view;
				}
				for (int writableIndex = 0; writableIndex < writable.length; writableIndex++) {
					writable[writableIndex] = textures[BINDING_TEXTURES[set][writableIndex + sampled.length]].baseView;
				}
				bindings[set] = backend.createBindings(sampled, writable, sampler);
			}

			// Resolution squared texels times four layers times 8 bytes per RGBA16F texel, e.g.
			// 256 gives 2,097,152 bytes per buffer.
			int readbackBytes = Math.multiplyExact(
					Math.multiplyExact(resolution * resolution, 4),
					8
			);
			for (Readback readback : readbacks) {
				readback.buffer = device.createBuffer(
						() -> "FFT ocean readback",
						5,
						readbackBytes
				);
			}

			// Both normal/foam textures start from the same clear value, so the first pass reads
			// defined data from the other texture.
			backend.beginFrame();
			try {
				backend.clear(textures[8].texture, 0.5F, 0.0F, 0.5F, 1.0F);
				backend.clear(textures[9].texture, 0.5F, 0.0F, 0.5F, 1.0F);
			} finally {
				backend.endFrame(false);
			}
			currentNormal = 0;
			// Resetting these forces the first update after a rebuild to dispatch spectrum init.
			spectrumRevision = Integer.MIN_VALUE;
			initializedWindSpeed = Float.NaN;
			initializedWindRotation = Float.NaN;
			FftOceanCpuSampler.clearGpuSnapshot();
		} catch (RuntimeException | Error exception) {
			destroyResources();
			throw exception;
		}
	}

	private Readback enqueueReadback() {
		long now = System.nanoTime();
		// lastReadbackNanos is 0 only after destroyResources, so the first copy after a rebuild is
		// never throttled.
		if (lastReadbackNanos != 0L &&
				now - lastReadbackNanos < READBACK_INTERVAL_NANOS) {
			return null;
		}

		// A buffer with a fence is still in flight; when all three are busy, the copy is skipped
		// and the throttle time is not advanced.
		for (Readback readback : readbacks) {
			if (readback.fence != null) {
				continue;
			}

			backend.copyTextureToBuffer(textures[7].texture, readback.buffer);
			// Revision, scale and domains are captured at copy time, so publication uses the
			// settings that produced this data.
			readback.sequence = ++nextReadbackSequence;
			readback.revision = settings.spectrumRevision;
			readback.scale = settings.wavesAreaScale * settings.displacementScale;

			for (int cascade = 0; cascade < CASCADE_COUNT; cascade++) {
				readback.domains[cascade] =
						FftOceanSettings.DOMAIN_SIZES[cascade] * settings.wavesAreaScale;
			}
			lastReadbackNanos = now;
			return readback;
		}

		return null;
	}

	private void consumeReadbacks() {
		Readback newest = null;
		for (Readback readback : readbacks) {
			// A zero timeout only polls, so this never stalls the frame waiting for the GPU.
			if (readback.fence == null || !readback.fence.awaitCompletion(0L)) {
				continue;
			}

			readback.fence.close();
			readback.fence = null;
			// Results from an older spectrum revision, or older than the last published one, are
			// dropped; only the newest completed one is mapped.
			if (readback.revision == settings.spectrumRevision &&
					readback.sequence > publishedReadbackSequence &&
					(newest == null || readback.sequence > newest.sequence)) {
				newest = readback;
			}
		}

		if (newest == null) {
			return;
		}

		float[] displacement;
		try (GpuBufferSlice.MappedView mapped = newest.buffer.slice().map(true, false)) {
			// Decodes resolution squared times four texels, covering all four layers.
			displacement = OceanHalfFloat.decodeRgb(mapped.data(), resolution * resolution * 4);
		}
		FftOceanCpuSampler.publishGpuSnapshot(
				resolution,
				newest.domains,
				newest.scale,
				displacement
		);
		publishedReadbackSequence = newest.sequence;
	}

	/**
	 * Distance on the circle, e.g. 350 and 5 give delta 345 and return 15; a non-finite input
	 * returns infinity so an unset rotation always triggers a rebuild.
	 */
	private static float angularDistanceDegrees(float a, float b) {
		if (!Float.isFinite(a) || !Float.isFinite(b)) {
			return Float.POSITIVE_INFINITY;
		}
		float delta = Math.abs(a - b) % 360.0F;
		return Math.min(delta, 360.0F - delta);
	}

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
		// Zero makes the next ensureResources rebuild everything without waiting for the GPU.
		resolution = 0;
		lastReadbackNanos = 0L;
		FftOceanCpuSampler.clearGpuSnapshot();
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}

		closed = true;
		// Nested finally blocks still close the backend and then the sampler if waiting or
		// destroying throws.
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
	 * Uses the enclosing simulation's resolution, so ensureResources must set it before creating
	 * textures; every texture has four layers, the same value as CASCADE_COUNT.
	 */
	private final class OceanTexture implements AutoCloseable {

		final GpuTexture texture;
		final GpuTextureView view;
		final GpuTextureView baseView;

		OceanTexture(String label, GpuFormat format, int mipLevels) {
			int usage = 29;
			texture = device.createTexture(label, usage, format, resolution, resolution, 4, mipLevels);
			GpuTextureView fullView = null;
			try {
				fullView = device.createTextureView(texture);
				view = fullView;
				// With a single mip level one view object serves both roles; otherwise a second
				// view object of the same texture is created.
				baseView = mipLevels == 1 ? fullView : device.createTextureView(texture);
			} catch (RuntimeException | Error exception) {
				if (fullView != null) {
					fullView.close();
				}
				texture.close();
				throw exception;
			}
		}

		@Override
		public void close() {
			// Skips the shared view so it is closed only once.
			if (baseView != view) {
				baseView.close();
			}
			view.close();
			texture.close();
		}
	}

	/**
	 * A non-null fence marks the buffer as in flight; sequence orders copies so only newer ones
	 * are published.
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
