/*
 * Wraps the OpenGL calls the ocean needs. For each call it picks a core function, then an ARB
 * extension, then an EXT extension, based on the current context's GLCapabilities. Where no
 * storage or clear-texture entry point exists, it falls back to manual uploads. features caches a
 * capability snapshot keyed on the capabilities object, and adaptComputeShaderSource rewrites a
 * shader's version line to one the context can compile. Upload helpers bracket their work with
 * UnpackState, which saves, resets and restores the unpack buffer and pixel-store state. Texture
 * binds made by bindTextureUnit, generateMipmap and the clear fallback are not restored, so
 * callers own that binding afterwards.
 */
package net.draverix.render.fft;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.draverix.compat.Iris;
import net.draverix.physics.StarterClient;
import net.draverix.render.GlStateManagerPhysics;

import org.lwjgl.opengl.ARBClearTexture;
import org.lwjgl.opengl.ARBComputeShader;
import org.lwjgl.opengl.ARBSamplerObjects;
import org.lwjgl.opengl.ARBShaderImageLoadStore;
import org.lwjgl.opengl.ARBTextureStorage;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.EXTTextureStorage;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL44C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Low-level OpenGL compatibility for the FFT ocean shaders.
 *
 * Core and extension entry points are selected from the current {@link GLCapabilities} using the
 * Core, ARB, and EXT priority order.
 */
public final class OceanGlCompat {
    /**
     * The capabilities object the cached features were built from; comparing by identity detects a
     * different context.
     */
    private static GLCapabilities cachedCapabilities;
    private static Features cachedFeatures;

    /**
     * Snapshot of the optional capabilities required by the ocean runtime.
     */
    static final class Features {
        final boolean textureArray;
        final boolean compute;
        final boolean imageLoadStore;
        final boolean mipmapGeneration;

        /**
         * Each flag is true when the core version includes the feature or the named extension is
         * present.
         */
        private Features(GLCapabilities caps) {
            textureArray = caps.OpenGL30 || caps.GL_EXT_texture_array;
            compute = caps.OpenGL43 || caps.GL_ARB_compute_shader;
            imageLoadStore = caps.OpenGL42 || caps.GL_ARB_shader_image_load_store;
            mipmapGeneration = caps.OpenGL30 || caps.GL_EXT_framebuffer_object;
        }

        /**
         * Checks run in a fixed order, so only the first missing feature is reported.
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
            return null;
        }
    }

    private OceanGlCompat() {
    }

    /**
     * Synchronized so both cache fields are replaced together. GL.getCapabilities reflects the
     * context current on the calling thread.
     */
    static synchronized Features features() {
        GLCapabilities caps = GL.getCapabilities();
        if (cachedFeatures == null || cachedCapabilities != caps) {
            cachedCapabilities = caps;
            cachedFeatures = new Features(caps);
        }
        return cachedFeatures;
    }

    /**
     * Replaces only the first line, which must be a #version directive ending in a newline. For
     * example, a 430 source on a 4.2 context gets the 420 core header plus the extension
     * directives, and then the rest of the source unchanged.
     */
    static String adaptComputeShaderSource(String source) {
        int firstNewline = source.indexOf('\n');
        if (!source.startsWith("#version ") || firstNewline < 0) {
            throw new IllegalArgumentException("Compute shader is missing its GLSL version line");
        }
        return computeShaderHeader() + source.substring(firstNewline + 1);
    }

    /**
     * Core 4.3 needs no extensions. Otherwise the highest reported version below 4.3 is used and
     * the compute extension is required. Below 4.2, the image load/store and 420pack extensions
     * are required as well.
     */
    private static String computeShaderHeader() {
        GLCapabilities caps = GL.getCapabilities();
        if (caps.OpenGL43) {
            return "#version 430 core\n";
        }
        if (!caps.GL_ARB_compute_shader) {
            throw new IllegalStateException("GL_ARB_compute_shader is not supported");
        }

        StringBuilder header = new StringBuilder(128)
                .append(caps.OpenGL42 ? "#version 420 core\n" : caps.OpenGL41 ? "#version 410 core\n"
                        : caps.OpenGL40 ? "#version 400 core\n" : "#version 330 core\n")
                .append("#extension GL_ARB_compute_shader : require\n");
        if (!caps.OpenGL42) {
            if (!caps.GL_ARB_shader_image_load_store) {
                throw new IllegalStateException("GL_ARB_shader_image_load_store is not supported");
            }
            header.append("#extension GL_ARB_shader_image_load_store : require\n")
                    .append("#extension GL_ARB_shading_language_420pack : require\n");
        }
        return header.toString();
    }

    /**
     * Prefers immutable storage. Without any storage entry point, each level is allocated with
     * glTexImage3D and a null pointer, which reserves memory without uploading data.
     */
    public static void texStorage3D(int target, int levels, int internalFormat, int width, int height, int depth) {
        GLCapabilities caps = GL.getCapabilities();
        if (caps.OpenGL42) {
            GL42C.glTexStorage3D(target, levels, internalFormat, width, height, depth);
            return;
        }
        if (caps.GL_ARB_texture_storage) {
            ARBTextureStorage.glTexStorage3D(target, levels, internalFormat, width, height, depth);
            return;
        }
        if (caps.GL_EXT_texture_storage) {
            EXTTextureStorage.glTexStorage3DEXT(target, levels, internalFormat, width, height, depth);
            return;
        }

        // Since no data is sent, the format and type only need to be compatible with the internal
        // format. An unsupported format throws before any GL state is touched.
        PixelFormatType pixel = pixelFormatForInternalFormat(internalFormat);
        try (UnpackState ignored = new UnpackState()) {
            // Width and height halve per level but never drop below 1, while depth is passed
            // unchanged on every level. For example, width 256 over 9 levels runs 256, 128 … 1.
            for (int level = 0; level < levels; level++) {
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

    static void clearTexture2DArray(
        int texture,
        int level,
        int format,
        int type,
        float red,
        float green,
        float blue,
        float alpha,
        int width,
        int height,
        int layers
    ) {
        GLCapabilities caps = GL.getCapabilities();
        // The stack-held color is used only by the two direct clear calls, both of which return
        // inside the try so the stack frame is popped.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer color = stack.floats(red, green, blue, alpha);
            if (caps.OpenGL44) {
                GL44C.glClearTexImage(texture, level, format, type, color);
                return;
            }
            if (caps.GL_ARB_clear_texture) {
                ARBClearTexture.glClearTexImage(texture, level, format, type, color);
                return;
            }
        }

        // The fallback fills a CPU buffer with one color per texel. GL_RG stores red and green,
        // RGBA stores all four, and any other format stores red only. A 256x256 RGBA texture with
        // 4 layers needs 1,048,576 floats, which is 4 MiB.
        int components = format == GL11C.GL_RGBA ? 4 : format == GL30C.GL_RG ? 2 : 1;
        // Allocated off-heap and released in finally even if the upload throws.
        FloatBuffer pixels = MemoryUtil.memAllocFloat(width * height * layers * components);
        try (UnpackState ignored = new UnpackState()) {
            for (int i = 0; i < width * height * layers; i++) {
                pixels.put(red);
                if (components == 2) {
                    pixels.put(green);
                }
                if (components == 4) {
                    pixels.put(green).put(blue).put(alpha);
                }
            }
            pixels.flip();
            // Leaves this texture bound to the 2D-array target of whichever unit is active.
            GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, texture);
            GL12C.glTexSubImage3D(
                GL30C.GL_TEXTURE_2D_ARRAY,
                level,
                0,
                0,
                0,
                width,
                height,
                layers,
                format,
                type,
                pixels
            );
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    static void generateMipmap(int target, int texture) {
        // The bind is needed because mipmap generation acts on the texture bound to the active
        // unit; it is left bound afterwards.
        GL11C.glBindTexture(target, texture);
        GLCapabilities caps = GL.getCapabilities();
        if (caps.OpenGL30) {
            GL30C.glGenerateMipmap(target);
        } else if (caps.GL_EXT_framebuffer_object) {
            EXTFramebufferObject.glGenerateMipmapEXT(target);
        } else {
            throw new IllegalStateException("Mipmap generation requires OpenGL 3.0 or GL_EXT_framebuffer_object");
        }
    }

    static void bindTextureUnit(int unit, int target, int texture) {
        // The unit is selected through GlStateManagerPhysics rather than by a raw GL call, then
        // the texture is bound on that unit.
        GlStateManagerPhysics.stateManager()._activeTexture(GL13C.GL_TEXTURE0 + unit);
        GL11C.glBindTexture(target, texture);
    }

    static void resetActiveTexture() {
        GlStateManagerPhysics.stateManager()._activeTexture(GL13C.GL_TEXTURE0);
    }

    static void unbindSampler(int unit) {
        bindSampler(unit, 0);
    }

    /**
     * If neither core 3.3 nor the sampler extension exists, no GL call is made, but the compat
     * notification below still runs.
     */
    static void bindSampler(int unit, int sampler) {
        GLCapabilities caps = GL.getCapabilities();
        if (caps.OpenGL33) {
            GL33C.glBindSampler(unit, sampler);
        } else if (caps.GL_ARB_sampler_objects) {
            ARBSamplerObjects.glBindSampler(unit, sampler);
        }
        // When the StarterClient check is true, every sampler change is reported to the compat
        // class, including unbinds with id 0.
        if (StarterClient.iris()) {
            Iris.noteOceanSamplerBound(unit, sampler);
        }
    }

    static void bindImageTexture(
        int unit,
        int texture,
        int level,
        boolean layered,
        int layer,
        int access,
        int format
    ) {
        GLCapabilities caps = GL.getCapabilities();
        if (caps.OpenGL42) {
            GL42C.glBindImageTexture(unit, texture, level, layered, layer, access, format);
        } else if (caps.GL_ARB_shader_image_load_store) {
            ARBShaderImageLoadStore.glBindImageTexture(unit, texture, level, layered, layer, access, format);
        } else {
            throw new IllegalStateException("Shader image load/store is not supported");
        }
    }

    static void dispatchCompute(int x, int y, int z) {
        GLCapabilities caps = GL.getCapabilities();
        if (caps.OpenGL43) {
            GL43C.glDispatchCompute(x, y, z);
        } else if (caps.GL_ARB_compute_shader) {
            ARBComputeShader.glDispatchCompute(x, y, z);
        } else {
            throw new IllegalStateException("Compute shaders are not supported");
        }
    }

    static void memoryBarrier(int barriers) {
        GLCapabilities caps = GL.getCapabilities();
        if (caps.OpenGL42) {
            GL42C.glMemoryBarrier(barriers);
        } else if (caps.GL_ARB_shader_image_load_store) {
            ARBShaderImageLoadStore.glMemoryBarrier(barriers);
        } else {
            throw new IllegalStateException("Shader image memory barriers are not supported");
        }
    }

    /**
     * Only three internal formats are supported here; any other throws and reports its value in
     * hex.
     */
    private static PixelFormatType pixelFormatForInternalFormat(int internalFormat) {
        return switch (internalFormat) {
            case GL30C.GL_RGBA16F -> new PixelFormatType(GL11C.GL_RGBA, GL30C.GL_HALF_FLOAT);
            case GL30C.GL_RG16F -> new PixelFormatType(GL30C.GL_RG, GL30C.GL_HALF_FLOAT);
            case GL21C.GL_SRGB8_ALPHA8 -> new PixelFormatType(GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE);
            default -> throw new IllegalArgumentException("Unsupported ocean texture format: 0x"
                + Integer.toHexString(internalFormat));
        };
    }

    private record PixelFormatType(int format, int type) {
    }

    /** Resets and restores the unpack buffer binding and pixel-store parameters used by texture uploads. */
    static final class UnpackState implements AutoCloseable {
        /**
         * The unpack parameters that are saved and reset; index 0 is alignment, which the
         * constructor treats specially.
         */
        private static final int[] PARAMETERS = {
            GL11C.GL_UNPACK_ALIGNMENT,
            GL11C.GL_UNPACK_ROW_LENGTH,
            GL11C.GL_UNPACK_SKIP_ROWS,
            GL11C.GL_UNPACK_SKIP_PIXELS,
            GL12C.GL_UNPACK_IMAGE_HEIGHT,
            GL12C.GL_UNPACK_SKIP_IMAGES,
            GL11C.GL_UNPACK_SWAP_BYTES,
        };

        private final int[] previous = new int[PARAMETERS.length];
        /**
         * Field initializers run before the constructor body, so this captures the binding before
         * it is replaced with 0.
         */
        private final int buffer = GL11C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);

        UnpackState() {
            for (int i = 0; i < PARAMETERS.length; i++) {
                previous[i] = GL11C.glGetInteger(PARAMETERS[i]);
            }
            // Unbinding the unpack buffer makes upload pointers refer to client memory again, or
            // to nothing for allocation only. Alignment 4 with every other parameter at 0 restores
            // the GL defaults of tightly packed rows.
            GL33C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
            for (int i = 0; i < PARAMETERS.length; i++) {
                GL33C.glPixelStorei(PARAMETERS[i], i == 0 ? 4 : 0);
            }
        }

        @Override
        public void close() {
            // Restores the buffer binding and then each parameter to the value saved at
            // construction.
            GL33C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, buffer);
            for (int i = 0; i < PARAMETERS.length; i++) {
                GL33C.glPixelStorei(PARAMETERS[i], previous[i]);
            }
        }
    }
}
