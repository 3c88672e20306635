// Stand-in for the game's renderer: collects vertices (position, then uv and colour) for one draw.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder {
    private final VertexFormat.Mode mode;
    private int vertexCount;

    BufferBuilder(VertexFormat.Mode mode) {
        this.mode = mode;
    }

    public BufferBuilder addVertex(Matrix4f pose, float x, float y, float z) {
        vertexCount++;
        return this;
    }

    public BufferBuilder setUv(float u, float v) {
        return this;
    }

    public BufferBuilder setColor(int argb) {
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertexCount == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(mode, vertexCount);
    }
}
