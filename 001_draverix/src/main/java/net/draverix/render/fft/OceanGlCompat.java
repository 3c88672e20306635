/*
 * Wraps the OpenGL calls that the FFT ocean code needs so that each one uses the core entry point
 * when the context version has it, then the ARB or EXT extension, and otherwise either a manual
 * fallback or an IllegalStateException. Every method reads GL.getCapabilities() on each call, so
 * it follows whichever context is current on the calling thread. Features gives callers one
 * up-front check of all four needs, and adaptComputeShaderSource rewrites a shader's version line
 * to match the same capabilities that dispatchCompute and bindImageTexture later rely on.
 */
package net.draverix.render.fft;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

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

public final class OceanGlCompat {
    /**
     * Compared by identity in features(), so a new capabilities object from a different context
     * forces Features to be rebuilt.
     */
    private static GLCapabilities cachedCapabilities;
    private static Features cachedFeatures;

    /**
     * Each flag is true when either the core version or the named extension is present.
     */
    final static class Features {
        final boolean textureArray;
        final boolean compute;
        final boolean imageLoadStore;
        final boolean mipmapGeneration;

        private Features(GLCapabilities capabilities) {
            this.textureArray = capabilities.OpenGL30 || capabilities.GL_EXT_texture_array;
            this.compute = capabilities.OpenGL43 || capabilities.GL_ARB_compute_shader;
            this.imageLoadStore = capabilities.OpenGL42 || capabilities.GL_ARB_shader_image_load_store;
            this.mipmapGeneration = capabilities.OpenGL30 || capabilities.GL_EXT_framebuffer_object;
        }

        /**
         * Reports only the first missing feature, checked in this fixed order, and returns null
         * when all four are available.
         */
        String unavailableReason() {
            if (!this.textureArray) {
                return "texture arrays require OpenGL 3.0 or GL_EXT_texture_array";
            }
            if (!this.compute) {
                return "compute shaders require OpenGL 4.3 or GL_ARB_compute_shader";
            }
            if (!this.imageLoadStore) {
                return "shader image load/store requires OpenGL 4.2 or GL_ARB_shader_image_load_store";
            }
            if (!this.mipmapGeneration) {
                return "mipmap generation requires OpenGL 3.0 or GL_EXT_framebuffer_object";
            }
            return null;
        }
    }

    private OceanGlCompat() {
    }

    /**
     * Synchronized because the two cached fields are read and written together; the result is
     * reused until the current capabilities object changes.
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
     * Requires the first line to start with "#version " and to end in a newline; a one-line source
     * throws even if it is valid GLSL. Example: "#version 430 core\nvoid main(){}" on a GL 4.2
     * context that has GL_ARB_compute_shader becomes the 420 header with its extension lines,
     * followed by "void main(){}".
     */
    static String adaptComputeShaderSource(String source) {
        int newline = source.indexOf('\n');
        if (!source.startsWith("#version ") || newline < 0) {
            throw new IllegalArgumentException("Compute shader is missing its GLSL version line");
        }
        return computeShaderHeader() + source.substring(newline + 1);
    }

    private static String computeShaderHeader() {
        GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL43) {
            return "#version 430 core\n";
        }
        if (!capabilities.GL_ARB_compute_shader) {
            throw new IllegalStateException("GL_ARB_compute_shader is not supported");
        }

        // A 4.2 context already has image load/store in core, so only the compute extension has to
        // be enabled there.
        StringBuilder header = new StringBuilder(128)
            .append(capabilities.OpenGL42 ? "#version 420 core\n" : capabilities.OpenGL41 ? "#version 410 core\n"
                    : capabilities.OpenGL40 ? "#version 400 core\n" : "#version 330 core\n")
            .append("#extension GL_ARB_compute_shader : require\n");
        // Below 4.2 both extensions are required, and each missing one throws with its own
        // message; the header takes the context's GLSL version and GL_ARB_shading_language_420pack.
        if (!capabilities.OpenGL42) {
            if (!capabilities.GL_ARB_shader_image_load_store) {
                throw new IllegalStateException("GL_ARB_shader_image_load_store is not supported");
            }
            header.append("#extension GL_ARB_shader_image_load_store : require\n")
                    .append("#extension GL_ARB_shading_language_420pack : require\n");
        }
        return header.toString();
    }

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

        // Fallback: each mip level is allocated as mutable storage with no data.
        // pixelFormatForInternalFormat is only reached on this path, so an unsupported format
        // throws here and nowhere else.
        PixelFormatType pixel = pixelFormatForInternalFormat(internalFormat);
        // A bound pixel unpack buffer would make the null data pointer act as offset 0 into that
        // buffer, so UnpackState unbinds it for the uploads and restores it afterwards.
        try (UnpackState ignored = new UnpackState()) {
            for (int level = 0; level < levels; level++) {
                GL12C.glTexImage3D(
                    target,
                    level,
                    internalFormat,
                    Math.max(1, width >> level),
                    Math.max(1, height >> level),
                    depth,
                    0,
                    pixel.format(),
                    pixel.type(),
                    (ByteBuffer)null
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
        GLCapabilities capabilities = GL.getCapabilities();
        // The stack frame holds only the clear colour for the two native paths and is popped
        // before the fallback runs.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer color = stack.floats(red, green, blue, alpha);
            if (capabilities.OpenGL44) {
                GL44C.glClearTexImage(texture, level, format, type, color);
                return;
            }
            if (capabilities.GL_ARB_clear_texture) {
                ARBClearTexture.glClearTexImage(texture, level, format, type, color);
                return;
            }
        }

        // The fallback writes four floats per texel for GL_RGBA, two for GL_RG and one for any
        // other format. Example: 64×64×4 layers in RGBA needs 65536 floats.
        int components = format == GL11C.GL_RGBA ? 4 : format == GL30C.GL_RG ? 2 : 1;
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
            // Leaves the texture bound to GL_TEXTURE_2D_ARRAY on whatever texture unit is active.
            GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, texture);
            GL12C.glTexSubImage3D(GL30C.GL_TEXTURE_2D_ARRAY, level, 0, 0, 0, width, height, layers, format, type, pixels);
        } finally {
            // The buffer comes from MemoryUtil off the Java heap, so it must be freed explicitly,
            // even when the upload throws.
            MemoryUtil.memFree(pixels);
        }
    }

    static void generateMipmap(int target, int texture) {
        // The bind comes before the capability check and stays in place even when the method
        // throws.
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

    static void bindTextureUnit(int unit, int target, int texture) {
        // The unit is 0-based and offset from GL_TEXTURE0, so unit 3 selects GL_TEXTURE0 + 3. The
        // texture unit is changed through GlStateManagerPhysics, while the bind itself is a direct
        // GL call.
        GlStateManagerPhysics.stateManager()._activeTexture(GL13C.GL_TEXTURE0 + unit);
        GL11C.glBindTexture(target, texture);
    }

    static void resetActiveTexture() {
        GlStateManagerPhysics.stateManager()._activeTexture(GL13C.GL_TEXTURE0);
    }

    static void unbindSampler(int unit) {
        // Sampler 0 removes the sampler object, so the texture's own sampling parameters apply
        // again.
        bindSampler(unit, 0);
    }

    static void bindSampler(int unit, int sampler) {
        // If neither GL 3.3 nor the ARB extension is present, this does nothing, whereas the
        // image, dispatch and barrier wrappers below throw.
        GLCapabilities capabilities = GL.getCapabilities();
        if (capabilities.OpenGL33) {
            GL33C.glBindSampler(unit, sampler);
        } else if (capabilities.GL_ARB_sampler_objects) {
            ARBSamplerObjects.glBindSampler(unit, sampler);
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
     * Gives the client format and type that glTexImage3D needs when allocating storage for each
     * sized internal format the ocean textures use.
     */
    private static PixelFormatType pixelFormatForInternalFormat(int internalFormat) {
        return switch (internalFormat) {
            case GL30C.GL_RG16F ->
                new PixelFormatType(GL30C.GL_RG, GL30C.GL_HALF_FLOAT);
            case GL30C.GL_RGBA16F ->
                new PixelFormatType(GL11C.GL_RGBA, GL30C.GL_HALF_FLOAT);
            case GL21C.GL_SRGB8_ALPHA8 ->
                new PixelFormatType(GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE);
            default -> throw new IllegalArgumentException("Unsupported ocean texture format: 0x" + Integer.toHexString(internalFormat));
        };
    }

    private record PixelFormatType(int format, int type) {
    }

    /**
     * Holds the pixel unpack state for a try-with-resources block: the constructor records the
     * current state and sets neutral values, and close puts back what was recorded.
     */
    final static class UnpackState implements AutoCloseable {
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
         * This field initializer runs before the constructor body, so the buffer binding is read
         * before it is changed.
         */
        private final int buffer = GL11C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);

        UnpackState() {
            for (int i = 0; i < PARAMETERS.length; i++) {
                this.previous[i] = GL11C.glGetInteger(PARAMETERS[i]);
            }
            GL33C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
            for (int i = 0; i < PARAMETERS.length; i++) {
                // Index 0 is GL_UNPACK_ALIGNMENT and is set to 4; every other parameter is set to
                // 0, which turns off row length, the skips, image height and byte swapping. This
                // depends on the array order above.
                GL33C.glPixelStorei(PARAMETERS[i], i == 0 ? 4 : 0);
            }
        }

        @Override
        public void close() {
            // Restores in reverse: first the buffer binding, then each parameter to its recorded
            // value.
            GL33C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, this.buffer);
            for (int i = 0; i < PARAMETERS.length; i++) {
                GL33C.glPixelStorei(PARAMETERS[i], this.previous[i]);
            }
        }
    }
}
