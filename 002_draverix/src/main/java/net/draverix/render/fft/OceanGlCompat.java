/*
 * Exposes the GPU features the FFT ocean needs and runs each one through core OpenGL when the
 * context version has it, otherwise through the matching ARB or EXT extension, otherwise a
 * CPU-side fallback or an IllegalStateException. Feature checks are cached per GLCapabilities
 * object, so a new context is probed again. Texture allocation and clearing fall back to plain
 * glTexImage3D/glTexSubImage3D uploads, wrapped in UnpackState so pixel-unpack state is neutral
 * during the upload and restored after it. Sampler binds also report to Iris when that integration
 * is active.
 */
package net.draverix.render.fft;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.draverix.compat.Iris;
import net.draverix.opengl.GL32Compat;
import net.draverix.physics.StarterClient;

import org.lwjgl.opengl.ARBClearTexture;
import org.lwjgl.opengl.ARBComputeShader;
import org.lwjgl.opengl.ARBShaderImageLoadStore;
import org.lwjgl.opengl.ARBTextureStorage;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.EXTTextureStorage;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL44C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class OceanGlCompat {

	/**
	 * Compared by identity with GL.getCapabilities(), so a different context object invalidates
	 * cachedFeatures.
	 */
	private static GLCapabilities cachedCapabilities;
	private static Features cachedFeatures;

	private OceanGlCompat() {
	}

	/**
	 * Snapshot of the five capabilities the ocean requires, computed once per capabilities object.
	 */
	static final class Features {

		final boolean textureArray;
		final boolean compute;
		final boolean imageLoadStore;
		final boolean mipmapGeneration;
		final boolean samplerObjects;

		private Features(GLCapabilities capabilities) {
			textureArray = capabilities.OpenGL30 || capabilities.GL_EXT_texture_array;
			compute = capabilities.OpenGL43 || capabilities.GL_ARB_compute_shader;
			imageLoadStore = capabilities.OpenGL42 || capabilities.GL_ARB_shader_image_load_store;
			mipmapGeneration = capabilities.OpenGL30 || capabilities.GL_EXT_framebuffer_object;
			samplerObjects = GL32Compat.supportsSamplerObjects();
		}

		/**
		 * Checks in a fixed order and returns only the first missing feature's message, or null
		 * when all five are present.
		 */
		String unavailableReason() {
			if (!textureArray) {
				return "texture arrays require OpenGL 3.0 or GL_EXT_texture_array";
			}
			if (!compute) {
				return "compute shaders require OpenGL 4.3 or GL_ARB_compute_shader";
			}
			if (!imageLoadStore) {
				return "shader image load/store requires OpenGL 4.2 or GL_ARB_shader_image_load_store";
			}
			if (!mipmapGeneration) {
				return "mipmap generation requires OpenGL 3.0 or GL_EXT_framebuffer_object";
			}
			if (!samplerObjects) {
				return "sampler objects require OpenGL 3.3 or GL_ARB_sampler_objects";
			}
			return null;
		}
	}

	/**
	 * Synchronized so the capabilities/features pair is always replaced together.
	 */
	static synchronized Features features() {
		GLCapabilities capabilities = GL.getCapabilities();
		if (cachedFeatures == null || cachedCapabilities != capabilities) {
			cachedCapabilities = capabilities;
			cachedFeatures = new Features(capabilities);
		}
		return cachedFeatures;
	}

	/**
	 * The source must begin with "#version " and contain a newline; the first line is replaced by
	 * the header, e.g. "#version 450\nvoid main(){}" becomes "#version 430 core\nvoid main(){}" on
	 * a 4.3 context.
	 */
	static String adaptComputeShaderSource(String source) {
		int versionEnd = source.indexOf('\n');
		if (!source.startsWith("#version ") || versionEnd < 0) {
			throw new IllegalArgumentException("Compute shader is missing its GLSL version line");
		}
		return computeShaderHeader() + source.substring(versionEnd + 1);
	}

	/**
	 * Below 4.3 the shader is compiled as GLSL 420 with the compute extension required; below 4.2
	 * the image load/store extension is required too, and a missing extension throws before any GL
	 * call.
	 */
	private static String computeShaderHeader() {
		GLCapabilities capabilities = GL.getCapabilities();
		if (capabilities.OpenGL43) {
			return "#version 430 core\n";
		}
		if (!capabilities.GL_ARB_compute_shader) {
			throw new IllegalStateException("GL_ARB_compute_shader is not supported");
		}

		StringBuilder header = new StringBuilder(128)
				.append("#version 420 core\n")
				.append("#extension GL_ARB_compute_shader : require\n");
		if (!capabilities.OpenGL42) {
			if (!capabilities.GL_ARB_shader_image_load_store) {
				throw new IllegalStateException("GL_ARB_shader_image_load_store is not supported");
			}
			header.append("#extension GL_ARB_shader_image_load_store : require\n");
		}
		return header.toString();
	}

	/**
	 * Falls back to per-level glTexImage3D only when no immutable-storage entry point exists, so
	 * the resulting texture is mutable in that case.
	 */
	public static void texStorage3D(int target, int levels, int internalFormat, int width, int height, int depth) {
		GLCapabilities capabilities = GL.getCapabilities();
		if (capabilities.OpenGL42) {
			GL42C.glTexStorage3D(target, levels, internalFormat, width, height, depth);
			return;
		}
		if (capabilities.GL_ARB_texture_storage) {
			ARBTextureStorage.glTexStorage3D(target, levels, internalFormat, width, height, depth);
			return;
		}
		if (capabilities.GL_EXT_texture_storage) {
			EXTTextureStorage.glTexStorage3DEXT(target, levels, internalFormat, width, height, depth);
			return;
		}

		// Only RG16F, RGBA16F and SRGB8_ALPHA8 are mapped; any other format throws here, but only
		// on the fallback path.
		PixelFormatType pixel = pixelFormatForInternalFormat(internalFormat);
		// With no pixel unpack buffer bound, the null data pointer means "allocate only", not an
		// offset into a buffer.
		try (UnpackState ignored = new UnpackState()) {
			for (int level = 0; level < levels; level++) {
				// Width and height halve per level and clamp at 1 while depth stays fixed, e.g.
				// 256 wide at level 3 gives 32 and at level 9 gives max(1, 0) = 1.
				GL12C.glTexImage3D(
						target,
						level,
						internalFormat,
						Math.max(1, width >> level),
						Math.max(1, height >> level),
						depth,
						0,
						pixel.format,
						pixel.type,
						(ByteBuffer) null
				);
			}
		}
	}

	static void clearTexture2DArray(int texture, int level, int format, int type, float r, float g, float b, float a,
									int width, int height, int layers) {
		GLCapabilities capabilities = GL.getCapabilities();
		// The stack frame only holds the four-float clear value for glClearTexImage; it is popped
		// before the fallback, which allocates its own heap buffer.
		try (MemoryStack stack = MemoryStack.stackPush()) {
			FloatBuffer clearValue = stack.floats(r, g, b, a);
			if (capabilities.OpenGL44) {
				GL44C.glClearTexImage(texture, level, format, type, clearValue);
				return;
			}
			if (capabilities.GL_ARB_clear_texture) {
				ARBClearTexture.glClearTexImage(texture, level, format, type, clearValue);
				return;
			}
		}

		// Only GL_RGBA is treated as four components; any other format gets just the red value,
		// once per texel.
		int components = format == GL11C.GL_RGBA ? 4 : 1;
		// Sized as texels times components, e.g. 256x256x4 RGBA is 1,048,576 floats; freed in the
		// finally block even if the upload throws.
		FloatBuffer pixels = MemoryUtil.memAllocFloat(width * height * layers * components);
		try (UnpackState ignored = new UnpackState()) {
			for (int i = 0; i < width * height * layers; i++) {
				pixels.put(r);
				if (components == 4) {
					pixels.put(g).put(b).put(a);
				}
			}
			pixels.flip();
			// Binds on whatever texture unit is currently active and leaves the texture bound
			// there.
			GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, texture);
			GL12C.glTexSubImage3D(GL30C.GL_TEXTURE_2D_ARRAY, level, 0, 0, 0, width, height, layers, format, type, pixels);
		} finally {
			MemoryUtil.memFree(pixels);
		}
	}

	/**
	 * glGenerateMipmap acts on the texture bound to the target, so the bind must come first; it
	 * stays bound on the active unit afterwards.
	 */
	static void generateMipmap(int target, int texture) {
		GL11C.glBindTexture(target, texture);
		GLCapabilities capabilities = GL.getCapabilities();
		if (capabilities.OpenGL30) {
			GL30C.glGenerateMipmap(target);
		} else if (capabilities.GL_EXT_framebuffer_object) {
			EXTFramebufferObject.glGenerateMipmapEXT(target);
		} else {
			throw new IllegalStateException("Mipmap generation requires OpenGL 3.0 or GL_EXT_framebuffer_object");
		}
	}

	/**
	 * Leaves the active unit set to the given unit; resetActiveTexture restores unit 0.
	 */
	static void bindTextureUnit(int unit, int target, int texture) {
		GlStateManager._activeTexture(org.lwjgl.opengl.GL13C.GL_TEXTURE0 + unit);
		GL11C.glBindTexture(target, texture);
	}

	static void resetActiveTexture() {
		GlStateManager._activeTexture(org.lwjgl.opengl.GL13C.GL_TEXTURE0);
	}

	static void unbindSampler(int unit) {
		bindSampler(unit, 0);
	}

	/**
	 * Passing 0 as the sampler unbinds, which is how unbindSampler works.
	 */
	static void bindSampler(int unit, int sampler) {
		GL32Compat.bindSampler(unit, sampler);
		if (StarterClient.iris) {
			Iris.noteOceanSamplerBound(unit, sampler);
		}
	}

	static void bindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format) {
		GLCapabilities capabilities = GL.getCapabilities();
		if (capabilities.OpenGL42) {
			GL42C.glBindImageTexture(unit, texture, level, layered, layer, access, format);
		} else if (capabilities.GL_ARB_shader_image_load_store) {
			ARBShaderImageLoadStore.glBindImageTexture(unit, texture, level, layered, layer, access, format);
		} else {
			throw new IllegalStateException("Shader image load/store is not supported");
		}
	}

	static void dispatchCompute(int x, int y, int z) {
		GLCapabilities capabilities = GL.getCapabilities();
		if (capabilities.OpenGL43) {
			GL43C.glDispatchCompute(x, y, z);
		} else if (capabilities.GL_ARB_compute_shader) {
			ARBComputeShader.glDispatchCompute(x, y, z);
		} else {
			throw new IllegalStateException("Compute shaders are not supported");
		}
	}

	static void memoryBarrier(int barriers) {
		GLCapabilities capabilities = GL.getCapabilities();
		if (capabilities.OpenGL42) {
			GL42C.glMemoryBarrier(barriers);
		} else if (capabilities.GL_ARB_shader_image_load_store) {
			ARBShaderImageLoadStore.glMemoryBarrier(barriers);
		} else {
			throw new IllegalStateException("Shader image memory barriers are not supported");
		}
	}

	/**
	 * Supplies the client format and type that glTexImage3D needs alongside the internal format
	 * when no data is uploaded.
	 */
	private static PixelFormatType pixelFormatForInternalFormat(int internalFormat) {
		return switch (internalFormat) {
			case GL30C.GL_RG16F -> new PixelFormatType(GL30C.GL_RG, GL30C.GL_HALF_FLOAT);
			case GL30C.GL_RGBA16F -> new PixelFormatType(GL11C.GL_RGBA, GL30C.GL_HALF_FLOAT);
			case GL21C.GL_SRGB8_ALPHA8 -> new PixelFormatType(GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE);
			default -> throw new IllegalArgumentException(
					"Unsupported ocean texture format: 0x" + Integer.toHexString(internalFormat));
		};
	}

	private record PixelFormatType(int format, int type) {
	}

	/**
	 * Captures the pixel-unpack state on construction, neutralises it, and restores it on close;
	 * meant for try-with-resources around uploads.
	 */
	static final class UnpackState implements AutoCloseable {

		private static final int[] PARAMETERS = {
				GL11C.GL_UNPACK_ALIGNMENT,
				GL11C.GL_UNPACK_ROW_LENGTH,
				GL11C.GL_UNPACK_SKIP_ROWS,
				GL11C.GL_UNPACK_SKIP_PIXELS,
				GL12C.GL_UNPACK_IMAGE_HEIGHT,
				GL12C.GL_UNPACK_SKIP_IMAGES,
				GL11C.GL_UNPACK_SWAP_BYTES
		};

		private final int[] previous = new int[PARAMETERS.length];
		/**
		 * Field initializers run before the constructor body, so this reads the buffer binding
		 * before the constructor unbinds it.
		 */
		private final int buffer = GL11C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);

		UnpackState() {
			for (int i = 0; i < PARAMETERS.length; i++) {
				previous[i] = GL11C.glGetInteger(PARAMETERS[i]);
			}

			// Unbind any pixel unpack buffer and reset unpack state: alignment 4, everything else 0
			GlStateManager._glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
			for (int i = 0; i < PARAMETERS.length; i++) {
				// Index 0 is GL_UNPACK_ALIGNMENT, which gets 4; every other parameter gets 0.
				GlStateManager._pixelStore(PARAMETERS[i], i == 0 ? 4 : 0);
			}
		}

		/**
		 * Restores the buffer binding first, then the seven parameters in the same order they were
		 * saved.
		 */
		@Override
		public void close() {
			GlStateManager._glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, buffer);
			for (int i = 0; i < PARAMETERS.length; i++) {
				GlStateManager._pixelStore(PARAMETERS[i], previous[i]);
			}
		}
	}
}
