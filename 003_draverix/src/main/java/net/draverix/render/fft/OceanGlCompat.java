/*
 * Routes the ocean renderer's texture allocation, clearing, mipmapping, sampler and image binding,
 * compute dispatch and memory barriers to core OpenGL entry points when the current context's
 * version has them. Otherwise it uses the matching ARB or EXT extension, and falls back to
 * per-level or client-side uploads for storage and clearing. Each helper reads
 * GL.getCapabilities() at call time, so a context must be current on the calling thread.
 * features() caches a Features summary so callers can check support up front, and
 * adaptComputeShaderSource rewrites a compute shader's version line to one the context can
 * compile.
 */
package net.draverix.render.fft;

import com.mojang.renderpearl.backend.opengl.GlStateManager;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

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
 * Keeps ocean GL resources and compute pipelines independent of the primary OpenGL feature level.
 */
public final class OceanGlCompat {

    /**
     * Compared by reference, not content: a different capabilities object from
     * GL.getCapabilities() forces cachedFeatures to be rebuilt.
     */
    private static GLCapabilities cachedCapabilities;
    private static Features cachedFeatures;

    private OceanGlCompat() {
    }

    /**
     * Synchronized because the two static cache fields are read and replaced together.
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
     * The first line must be a #version directive ending in a newline; it is replaced by
     * computeShaderHeader's output and the rest is kept. For example, on a 4.1 context with both
     * extensions, "#version 430 core\nvoid main(){}" becomes the 410 version line, three
     * #extension lines, then "void main(){}". A single-line source with no newline is rejected.
     */
    static String adaptComputeShaderSource(String source) {
        int versionEnd = source.indexOf('\n');
        if (!source.startsWith("#version ") || versionEnd < 0) {
            throw new IllegalArgumentException("Compute shader is missing its GLSL version line");
        }

        return computeShaderHeader() + source.substring(versionEnd + 1);
    }

    /**
     * A 4.3 context uses compute natively. Below 4.3, GL_ARB_compute_shader is required, and below
     * 4.2 so is GL_ARB_shader_image_load_store, with the context's own GLSL version and
     * GL_ARB_shading_language_420pack. A missing compute or image extension throws here rather than
     * producing a shader that fails to compile.
     */
    private static String computeShaderHeader() {
        GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL43) {
            return "#version 430 core\n";
        }
        if (!capabilities.GL_ARB_compute_shader) {
            throw new IllegalStateException("GL_ARB_compute_shader is not supported");
        }

        // Uses the highest core version the context reports, down to 330 when no 4.x flag is set;
        // the compute extension line is then always added.
        StringBuilder header = new StringBuilder(128)
                .append(capabilities.OpenGL42 ? "#version 420 core\n" : capabilities.OpenGL41 ? "#version 410 core\n"
                        : capabilities.OpenGL40 ? "#version 400 core\n" : "#version 330 core\n")
                .append("#extension GL_ARB_compute_shader : require\n");
        // From 4.2 up, image load/store and the 420pack syntax are core, so these lines are only
        // needed below it.
        if (!capabilities.OpenGL42) {
            if (!capabilities.GL_ARB_shader_image_load_store) {
                throw new IllegalStateException("GL_ARB_shader_image_load_store is not supported");
            }
            header.append("#extension GL_ARB_shader_image_load_store : require\n")
                    .append("#extension GL_ARB_shading_language_420pack : require\n");
        }
        return header.toString();
    }

    /**
     * Allocates immutable storage through OpenGL 4.2, GL_ARB_texture_storage or
     * GL_EXT_texture_storage, tried in that order. With none of them, each level is allocated
     * separately as mutable storage with no data, which needs a client format and type and so
     * accepts only the three formats pixelFormatForInternalFormat knows.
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

        // Resolved before any level is allocated, so an unsupported format throws without touching
        // the texture.
        PixelFormatType pixelFormat = pixelFormatForInternalFormat(internalFormat);
        // While a pixel unpack buffer is bound, the null pointer would be read as offset zero into
        // it; UnpackState unbinds it so null means no data.
        try (UnpackState unpack = new UnpackState()) {
            for (int level = 0; level < levels; level++) {
                // Width and height halve per level with a floor of one: width 256 at level 3 gives
                // 32, and width 4 at level 3 gives 1. Depth stays the same at every level, as
                // array layers do.
                int mipWidth = Math.max(1, width >> level);
                int mipHeight = Math.max(1, height >> level);
                GL12C.glTexImage3D(target, level, internalFormat, mipWidth, mipHeight, depth,
                        0, pixelFormat.format(), pixelFormat.type(), (ByteBuffer) null);
            }
        }
    }

    /**
     * Fills one level of a 2D array texture with one color. OpenGL 4.4 or GL_ARB_clear_texture
     * clears the whole level from four floats. Otherwise a client buffer of width × height ×
     * layers texels is uploaded from the origin, so these sizes should match the level for both
     * paths to agree.
     */
    static void clearTexture2DArray(int texture, int level, int glFormat, int glType, float red, float green, float blue, float alpha, int width, int height, int layers) {
        GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL44) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer value = stack.floats(red, green, blue, alpha);
                GL44C.glClearTexImage(texture, level, glFormat, glType, value);
                // Returning inside the try still pops the stack frame.
                return;
            }
        }

        if (capabilities.GL_ARB_clear_texture) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer value = stack.floats(red, green, blue, alpha);
                ARBClearTexture.glClearTexImage(texture, level, glFormat, glType, value);
            }
            return;
        }

        // The fallback treats GL_RGBA as four components, GL_RG as two and every other format as
        // one (red only).
        // It fills a float buffer, so 4x4x2 RGBA needs 128 floats.
        int components = glFormat == GL11C.GL_RGBA ? 4 : glFormat == GL30C.GL_RG ? 2 : 1;
        // Off-heap memory, freed in the finally block even if the upload throws.
        FloatBuffer pixels = MemoryUtil.memAllocFloat(width * height * layers * components);
        try (UnpackState unpack = new UnpackState()) {
            // One texel per iteration: red alone, red and green, or all four channels, per the
            // component count.
            for (int i = 0; i < width * height * layers; i++) {
                pixels.put(red);
                if (components == 2) {
                    pixels.put(green);
                }
                if (components == 4) {
                    pixels.put(green).put(blue).put(alpha);
                }
            }

            // Sets the limit to the written count and the position to zero so the upload reads
            // exactly the filled floats.
            pixels.flip();
            // Binds on whichever unit is active and leaves the texture bound afterwards.
            GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, texture);
            GL12C.glTexSubImage3D(GL30C.GL_TEXTURE_2D_ARRAY, level, 0, 0, 0, width, height, layers,
                    glFormat, glType, pixels);
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    /**
     * The texture is bound first because both generate calls act on the texture bound to the
     * target on the active unit; the binding is left in place.
     */
    static void generateMipmap(int textureType, int texture) {
        GL11C.glBindTexture(textureType, texture);

        GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL30) {
            GL30C.glGenerateMipmap(textureType);
        } else if (capabilities.GL_EXT_framebuffer_object) {
            EXTFramebufferObject.glGenerateMipmapEXT(textureType);
        } else {
            throw new IllegalStateException("Mipmap generation requires OpenGL 3.0 or GL_EXT_framebuffer_object");
        }
    }

    /**
     * Leaves the active unit at unit until resetActiveTexture returns it to unit 0.
     */
    static void bindTextureUnit(int unit, int textureType, int texture) {
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + unit);
        GL11C.glBindTexture(textureType, texture);
    }

    static void resetActiveTexture() {
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
    }

    /**
     * Sampler name 0 detaches any sampler object, so the texture's own sampling parameters apply
     * again.
     */
    static void unbindSampler(int unit) {
        bindSampler(unit, 0);
    }

    /**
     * Unlike the other helpers, this does nothing instead of throwing when neither 3.3 nor
     * GL_ARB_sampler_objects is present.
     */
    static void bindSampler(int unit, int sampler) {
        GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL33) {
            GL33C.glBindSampler(unit, sampler);
        } else if (capabilities.GL_ARB_sampler_objects) {
            ARBSamplerObjects.glBindSampler(unit, sampler);
        }
    }

    /**
     * Needs the same support as Features.imageLoadStore: core 4.2 first, then the ARB extension.
     */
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

    /**
     * Checks the same conditions as computeShaderHeader, in the same order: core 4.3, then
     * GL_ARB_compute_shader.
     */
    static void dispatchCompute(int workGroupsX, int workGroupsY, int workGroupsZ) {
        GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL43) {
            GL43C.glDispatchCompute(workGroupsX, workGroupsY, workGroupsZ);
        } else if (capabilities.GL_ARB_compute_shader) {
            ARBComputeShader.glDispatchCompute(workGroupsX, workGroupsY, workGroupsZ);
        } else {
            throw new IllegalStateException("Compute shaders are not supported");
        }
    }

    /**
     * The barrier bitmask is passed through unchanged to the 4.2 or ARB entry point.
     */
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
     * Supplies the client format and type that texStorage3D's fallback must pass even with no
     * data. Any other internal format throws, with its value shown in hex.
     */
    private static PixelFormatType pixelFormatForInternalFormat(int internalFormat) {
        return switch (internalFormat) {
            case GL30C.GL_RG16F -> new PixelFormatType(GL30C.GL_RG, GL30C.GL_HALF_FLOAT);
            case GL30C.GL_RGBA16F -> new PixelFormatType(GL11C.GL_RGBA, GL30C.GL_HALF_FLOAT);
            case GL21C.GL_SRGB8_ALPHA8 -> new PixelFormatType(GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE);
            default -> throw new IllegalArgumentException("Unsupported ocean texture format: 0x" + Integer.toHexString(internalFormat));
        };
    }

    private record PixelFormatType(int format, int type) {
    }

    /**
     * Resets the pixel-unpack state and unbinds the unpack buffer for tightly packed uploads, restoring both on close.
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
         * Field initializers run before the constructor body, so this reads the binding before the
         * constructor unbinds it.
         */
        private final int buffer = GL11C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);

        /**
         * Saves every parameter before changing any. Then it sets alignment to 4 and the rest to
         * 0, OpenGL's initial unpack values.
         */
        UnpackState() {
            for (int i = 0; i < PARAMETERS.length; i++) {
                previous[i] = GL11C.glGetInteger(PARAMETERS[i]);
            }
            GlStateManager._glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
            for (int i = 0; i < PARAMETERS.length; i++) {
                GlStateManager._pixelStore(PARAMETERS[i], i == 0 ? 4 : 0);
            }
        }

        @Override
        public void close() {
            // Restores the saved buffer binding and every parameter, so close must run on the same
            // context; the try-with-resources blocks in this class ensure that.
            GlStateManager._glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, buffer);
            for (int i = 0; i < PARAMETERS.length; i++) {
                GlStateManager._pixelStore(PARAMETERS[i], previous[i]);
            }
        }
    }

    /**
     * Each flag is set when the core version includes the feature or the named extension is
     * advertised.
     */
    static final class Features {
        final boolean textureArray;
        final boolean compute;
        final boolean imageLoadStore;
        final boolean mipmapGeneration;

        private Features(GLCapabilities capabilities) {
            textureArray = capabilities.OpenGL30 || capabilities.GL_EXT_texture_array;
            compute = capabilities.OpenGL43 || capabilities.GL_ARB_compute_shader;
            imageLoadStore = capabilities.OpenGL42 || capabilities.GL_ARB_shader_image_load_store;
            mipmapGeneration = capabilities.OpenGL30 || capabilities.GL_EXT_framebuffer_object;
        }

        /**
         * Names only the first missing feature in field order, or returns null when all four are
         * available.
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
}
