// Stand-in for the game's OpenGL backend: a sampler that is an OpenGL sampler object.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL33C;

/**
 * Only REPEAT becomes GL_REPEAT here, and every other address mode clamps to edge; any filter but
 * LINEAR is nearest, and no mipmap or anisotropy setting is made.
 */
public class GlSampler extends GpuSampler {
    private final int id;
    private boolean closed;

    public GlSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter) {
        super(addressModeU, addressModeV, minFilter, magFilter, false);
        id = GL33C.glGenSamplers();
        GL33C.glSamplerParameteri(id, GL11C.GL_TEXTURE_WRAP_S, wrap(addressModeU));
        GL33C.glSamplerParameteri(id, GL11C.GL_TEXTURE_WRAP_T, wrap(addressModeV));
        GL33C.glSamplerParameteri(id, GL11C.GL_TEXTURE_MIN_FILTER,
            minFilter == FilterMode.LINEAR ? GL11C.GL_LINEAR : GL11C.GL_NEAREST);
        GL33C.glSamplerParameteri(id, GL11C.GL_TEXTURE_MAG_FILTER,
            magFilter == FilterMode.LINEAR ? GL11C.GL_LINEAR : GL11C.GL_NEAREST);
    }

    private static int wrap(AddressMode mode) {
        return mode == AddressMode.REPEAT ? GL11C.GL_REPEAT : GL12C.GL_CLAMP_TO_EDGE;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return this == other;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public void close() {
        if (!closed) GL33C.glDeleteSamplers(id);
        closed = true;
    }
}
