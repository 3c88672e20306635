/*
 * Holds per-render-pass fallback values for Iris vertex attributes, plus an optional normal
 * matrix, as raw int bits in a fixed std140 layout. The state is kept in the render pass's uniform
 * map under STATE_KEY. get creates it on first use and reset replaces it with defaults. upload
 * copies the current values into one mapped GPU storage shared by all passes and returns the slice
 * to bind. Values must be set before upload, because each upload captures a copy. endFrame and
 * close manage the shared storage across frames and at shutdown.
 */
package net.draverix.compat;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.nio.ByteBuffer;
import java.util.List;

import net.draverix.mixins.iris.FrontendRenderPassAccessor;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;

import org.joml.Matrix3fc;
import org.joml.Matrix4f;

public final class IrisDrawState {

	public static final String STATE_KEY = "physicsmod:draw_state";
	public static final String BLOCK = "PhysicsIrisDraw";

	/**
	 * The index in this list picks the vec4 slot, so the order must match the physics_draw_
	 * members of the PhysicsIrisDraw block in IrisShaderInputs.
	 */
	public static final List<String> ATTRIBUTES = List.of("Color", "UV0", "UV1", "UV2", "iris_Entity",
			"mc_Entity", "Normal", "mc_midTexCoord", "at_tangent", "at_midBlock");

	private static DynamicGpuDataStorageMapped<Snapshot> storage;
	/**
	 * There are 15 vec4 slots: 10 attributes in ints 0..39, the normal matrix in 40..55, and a
	 * flag at 56. At 4 bytes each, 60 ints make 240 bytes.
	 */
	private final int[] values = new int[15 * 4];

	private IrisDrawState() {
		attribute("Color", 1f, 1f, 1f, 1f);
		attribute("UV0", 0.5f, 0.5f, 0f, 1f);
		integerAttribute("UV1", 0, 10, 0, 1);
		integerAttribute("UV2", 240, 240, 0, 1);
		integerAttribute("iris_Entity", 0, 0, 0, 0);
		integerAttribute("mc_Entity", 0, 0, 0, 1);
		attribute("Normal", 0f, 0f, 1f, 1f);
		attribute("mc_midTexCoord", 0f, 0f, 0f, 1f);
		attribute("at_tangent", 0f, 0f, 1f, 1f);
		attribute("at_midBlock", 0f, 0f, 0f, 1f);
	}

	public static IrisDrawState get(RenderPass renderPass) {
		// The first call for a pass stores a default-filled state. The cast assumes nothing else
		// is stored under STATE_KEY.
		return (IrisDrawState) ((FrontendRenderPassAccessor) renderPass).physicsmod$getUniforms()
				.computeIfAbsent(STATE_KEY, ignored -> new IrisDrawState());
	}

	public static void reset(RenderPass renderPass) {
		((FrontendRenderPassAccessor) renderPass).physicsmod$getUniforms().put(STATE_KEY, new IrisDrawState());
	}

	public void attribute(String name, float x, float y, float z, float w) {
		// Raw bits keep the exact float pattern, so the shader's vec4 members read back the same
		// floats from int storage.
		integerAttribute(name, Float.floatToRawIntBits(x), Float.floatToRawIntBits(y), Float.floatToRawIntBits(z),
				Float.floatToRawIntBits(w));
	}

	public void integerAttribute(String name, int x, int y, int z, int w) {
		int index = ATTRIBUTES.indexOf(name);
		if (index < 0) {
			throw new IllegalArgumentException("Unknown physics attribute: " + name);
		}
		// Converts the attribute index to an int offset, e.g. "UV2" at index 3 writes ints 12..15.
		index *= 4;
		values[index] = x;
		values[index + 1] = y;
		values[index + 2] = z;
		values[index + 3] = w;
	}

	public void normalMatrix(Matrix3fc matrix) {
		// Widens the 3x3 to a 4x4 because std140 pads mat3 columns. The shader declares mat4 and
		// narrows it with mat3(...).
		float[] elements = new Matrix4f().set(matrix).get(new float[16]);
		for (int i = 0; i < elements.length; i++) {
			this.values[40 + i] = Float.floatToRawIntBits(elements[i]);
		}
		// Sets physics_draw_Flags.x so shaders use this matrix instead of computing one from
		// ModelViewMat. It stays set until reset replaces the state.
		this.values[56] = 1;
	}

	public GpuBufferSlice upload() {
		if (storage == null) {
			// Each entry is 240 bytes, matching the 60 ints written by Snapshot.
			storage = new DynamicGpuDataStorageMapped<>("Physics Iris draw uniforms", 240, 128, 256);
		}
		// Cloning keeps later attribute or matrix changes from altering data already queued for
		// this draw.
		return storage.writeData(new Snapshot(values.clone()));
	}

	public static void endFrame() {
		if (storage != null) {
			storage.endFrame();
		}
	}

	public static void close() {
		if (storage != null) {
			storage.close();
		}
		// Clearing the field makes the next upload build a fresh storage.
		storage = null;
	}

	private record Snapshot(int[] values) implements DynamicGpuDataStorage.DynamicGpuData {

		@Override
		public void write(ByteBuffer target) {
			// Writes all 60 ints in slot order, filling exactly one 240-byte entry.
			for (int value : values) {
				target.putInt(value);
			}
		}
	}
}
