/*
 * Wraps a GL texture handle together with its target and dimensions, and allocates uninitialized
 * 2D, 3D or 2D array textures. Both factories save the current texture and pixel-unpack bindings,
 * unbind the unpack buffer and allocate. They restore both bindings in a finally block and delete
 * the new texture if allocation throws. The owned flag decides whether close() deletes the handle,
 * so wrappers around textures created elsewhere never free them.
 */
package net.draverix.render.gl;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL12C.*;
import static org.lwjgl.opengl.GL15C.*;
import static org.lwjgl.opengl.GL21C.*;
import static org.lwjgl.opengl.GL30C.*;

public final class GpuTexture implements AutoCloseable {
    public static final int USAGE_TEXTURE_BINDING = 1;
    public static final int USAGE_RENDER_ATTACHMENT = 2;
    public static final int USAGE_COPY_DST = 4;
    public static final int USAGE_COPY_SRC = 8;
    public static final int USAGE_TEXTURE_2D_ARRAY = 16;

    /**
     * Set only by the factories after construction; a texture built through the public constructor
     * keeps a null format.
     */
    public GpuFormat format;
    private int handle;
    /**
     * depth holds the layer count for array textures, and 1 for the views GpuTextureView.external
     * builds.
     */
    public final int target, width, height, depth;
    private final boolean owned;

    public GpuTexture(final int handle, final int target, final int width, final int height, final int depth, final boolean owned) {
        this.handle = handle;
        this.target = target;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.owned = owned;
    }

    public static GpuTexture create(final GpuFormat format, final int width, final int height, final int depth, final boolean volume) {
        final int target = volume ? GL_TEXTURE_3D : GL_TEXTURE_2D;
        final int previousTexture = glGetInteger(volume ? GL_TEXTURE_BINDING_3D : GL_TEXTURE_BINDING_2D);
        final int previousUnpack = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
        final int handle = glGenTextures();

        try {
            // With no unpack buffer bound, the trailing 0 given to glTexImage is read as a null
            // pointer, so storage is allocated without an upload; with a buffer bound it would be
            // an offset into that buffer.
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
            glBindTexture(target, handle);
            glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(target, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(target, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(target, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            if (volume) {
                glTexParameteri(target, GL_TEXTURE_WRAP_R, GL_CLAMP_TO_EDGE);
                glTexImage3D(target, 0, format.internal, width, height, depth, 0, format.external, format.type, 0);
            } else {
                glTexImage2D(target, 0, format.internal, width, height, 0, format.external, format.type, 0);
            }

            // Only the level-0 width is checked; a mismatch means the driver did not create the
            // requested storage.
            if (glGetTexLevelParameteri(target, 0, GL_TEXTURE_WIDTH) != width) {
                throw new IllegalStateException("Physics texture allocation failed");
            }

            final GpuTexture texture = new GpuTexture(handle, target, width, height, depth, true);
            texture.format = format;
            return texture;
        } catch (final RuntimeException throwable) {
            glDeleteTextures(handle);
            throw throwable;
        } finally {
            glBindTexture(target, previousTexture);
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, previousUnpack);
        }
    }

    public int handle() {
        return this.handle;
    }

    @Override
    public void close() {
        if (this.owned && this.handle != 0) {
            glDeleteTextures(this.handle);
            this.handle = 0;
        }
    }

    public static GpuTexture createArray(final GpuFormat format, final int width, final int height, final int layers, final int levels) {
        final int previousUnpack = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
        final int previousTexture = glGetInteger(GL_TEXTURE_BINDING_2D_ARRAY);
        final int id = glGenTextures();
        try {
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
            glBindTexture(GL_TEXTURE_2D_ARRAY, id);
            // Allocates each mip level with halved dimensions of at least 1; width 256, height 64
            // and 3 levels give 256x64, 128x32 and 64x16.
            for (int level = 0; level < levels; level++) {
                glTexImage3D(GL_TEXTURE_2D_ARRAY, level, format.internal, Math.max(1, width >> level), Math.max(1, height >> level), layers, 0, format.external, format.type, 0);
            }
            // Capping the max level at the allocated levels keeps the texture complete, since GL
            // otherwise expects a chain down to 1x1.
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MAX_LEVEL, levels - 1);
            // Mipmapped filtering is used only when more than one level exists.
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MIN_FILTER, levels > 1 ? GL_LINEAR_MIPMAP_LINEAR : GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_S, GL_REPEAT);
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_T, GL_REPEAT);
            final GpuTexture texture = new GpuTexture(id, GL_TEXTURE_2D_ARRAY, width, height, layers, true);
            texture.format = format;
            return texture;
        } catch (final RuntimeException throwable) {
            glDeleteTextures(id);
            throw throwable;
        } finally {
            glBindTexture(GL_TEXTURE_2D_ARRAY, previousTexture);
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, previousUnpack);
        }
    }
}
