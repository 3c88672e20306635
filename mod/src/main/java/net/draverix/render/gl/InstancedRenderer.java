/*
 * Draws one fixed vertex template many times, once per instance record. The constructor writes the
 * template once into a vertex buffer. Each writeInstanceData call fills a reusable native scratch
 * buffer and uploads count records, and render() binds both buffers and issues one instanced draw.
 * destroy() frees both buffers and the scratch memory.
 */
package net.draverix.render.gl;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public final class InstancedRenderer {
    private GpuBuffer vertices;
    private GpuBuffer instances;
    private ByteBuffer scratch;
    private int count;
    private int capacity;
    private final int vertexCount;
    private final int stride;

    public InstancedRenderer(final String name, final int vertexStride, final int instanceStride, final VertexWriter template) {
        this.stride = instanceStride;
        this.vertexCount = template.count();
        // The native staging memory is freed in finally whether or not buffer creation succeeds.
        final ByteBuffer data = MemoryUtil.memAlloc(this.vertexCount * vertexStride);
        try {
            template.write(data);
            data.flip();
            this.vertices = GpuDevice.INSTANCE.createBuffer(() -> name, GpuBuffer.USAGE_VERTEX, data);
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    public void writeInstanceData(final VertexWriter writer, final int maxInstances) {
        // A non-positive maximum leaves nothing to render and keeps the existing buffers.
        if (maxInstances <= 0) {
            this.count = 0;
            return;
        }

        if (maxInstances > this.capacity) {
            if (this.instances != null) {
                this.instances.close();
            }
            if (this.scratch != null) {
                MemoryUtil.memFree(this.scratch);
            }
            // Growth at least doubles and never goes below 256: from 0, a request for 10 gives
            // 256, then a request for 300 gives 512; multiplyExact throws instead of allocating a
            // wrapped size.
            this.capacity = Math.max(maxInstances, Math.max(256, this.capacity * 2));
            this.scratch = MemoryUtil.memAlloc(Math.multiplyExact(this.capacity, this.stride));
            this.instances = GpuDevice.INSTANCE.createBuffer(() -> "Physics effect instances", GpuBuffer.USAGE_UNIFORM_TEXEL_BUFFER, this.scratch.capacity());
        }

        this.scratch.clear();
        writer.write(this.scratch);
        this.count = writer.count();
        // Bounding count by maxInstances, which never exceeds capacity, keeps count * stride
        // within the scratch allocation and free of int overflow.
        if (this.count < 0 || this.count > maxInstances) {
            throw new IllegalStateException("Invalid effect instance count");
        }

        this.scratch.position(0).limit(this.count * this.stride);
        if (this.count > 0) {
            GpuDevice.INSTANCE.createCommandEncoder().writeToBuffer(this.instances.slice(0, (long) this.count * this.stride), this.scratch);
        }
    }

    public int getRenderCount() {
        return this.count;
    }

    public void render(final RenderPass pass, final String instanceUniform) {
        if (this.count > 0) {
            pass.setUniform(instanceUniform, this.instances);
            pass.setVertexBuffer(0, this.vertices.slice());
            pass.draw(this.vertexCount, this.count, 0, 0);
        }
    }

    public void destroy() {
        if (this.vertices != null) {
            this.vertices.close();
        }
        if (this.instances != null) {
            this.instances.close();
        }
        if (this.scratch != null) {
            MemoryUtil.memFree(this.scratch);
        }
        this.vertices = null;
        this.instances = null;
        this.scratch = null;
    }
}
