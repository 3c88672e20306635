// Stand-in for the game's OpenGL backend: creates OpenGL textures, buffers and samplers in the current context.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import java.util.function.BiFunction;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL42C;

public class GlDevice implements GpuDeviceBackend {
    private final GlStateManager stateManager = new GlStateManager();
    private final Object frameBufferCache = new Object();
    /** Makes the vertex array a program draws a pipeline's attributes with. */
    private final BiFunction<GlProgram, CompiledRenderPipeline.CreateInfo, VertexArray> vertexArraySource =
            (program, createInfo) -> new VertexArray();

    /** Checks that an OpenGL context is current on this thread. */
    public void ensureCurrent() {
        GL.getCapabilities();
    }

    public GlStateManager stateManager() {
        return stateManager;
    }

    public Object frameBufferCache() {
        return frameBufferCache;
    }

    /** A 2D texture, or a 2D array texture when it has more than one layer, with immutable storage. */
    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels) {
        ensureCurrent();
        int target = depthOrLayers > 1 ? GL30C.GL_TEXTURE_2D_ARRAY : GL11C.GL_TEXTURE_2D;
        int id = stateManager._genTexture();
        GL11C.glBindTexture(target, id);
        GL11C.glTexParameteri(target, GL12C.GL_TEXTURE_MAX_LEVEL, mipLevels - 1);
        if (target == GL11C.GL_TEXTURE_2D)
            GL42C.glTexStorage2D(target, mipLevels, GlConst.toGlInternalId(format), width, height);
        else
            GL42C.glTexStorage3D(target, mipLevels, GlConst.toGlInternalId(format), width, height, depthOrLayers);
        GL11C.glBindTexture(target, 0);
        return new GlTexture(this, usage, label, format, width, height, depthOrLayers, mipLevels, id, frameBufferCache);
    }

    public GpuBuffer createBuffer(String label, int usage, int size) {
        ensureCurrent();
        return new GlBuffer(label, usage, size);
    }

    public GpuSampler createSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter,
            FilterMode magFilter) {
        ensureCurrent();
        return new GlSampler(addressModeU, addressModeV, minFilter, magFilter);
    }
}
