package net.draverix.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/**
 * Draws one vertex template (written once) as many times as there are instances. The instance
 * records go to a buffer that the shader reads as a texel buffer under the name given to render.
 */
public class InstancedRenderer {
    private static final int VERTEX_USAGE = 32;
    private static final int TEXEL_USAGE = 256 | 8;

    private final String name;
    private final int instanceStride;
    private final GpuBuffer vertices;
    private final int vertexCount;
    private GpuBuffer instances;
    private int renderCount;

    public InstancedRenderer(String name, VertexFormat vertexFormat, VertexFormat instanceFormat, VertexWriter template) {
        this.name = name;
        this.instanceStride = instanceFormat.getVertexSize();
        ByteBuffer data = MemoryUtil.memAlloc(template.count() * vertexFormat.getVertexSize());
        try {
            template.write(data);
            data.flip();
            this.vertices = RenderSystem.getDevice().createBuffer(() -> name + " Vertices", VERTEX_USAGE, data);
        } finally {
            MemoryUtil.memFree(data);
        }
        this.vertexCount = template.count();
    }

    /**
     * Lets the writer fill room for up to maxInstances records, then uploads the records it
     * reports. The instance buffer grows to the largest count seen.
     */
    public void writeInstanceData(VertexWriter writer, int maxInstances) {
        renderCount = 0;
        if (maxInstances <= 0) {
            return;
        }
        int bytes = maxInstances * instanceStride;
        if (instances == null || instances.size() < bytes) {
            if (instances != null) instances.close();
            instances = RenderSystem.getDevice().createBuffer(() -> name + " Instances", TEXEL_USAGE, bytes);
        }
        ByteBuffer data = MemoryUtil.memCalloc(bytes);
        try {
            writer.write(data);
            renderCount = Math.min(writer.count(), maxInstances);
            data.position(0).limit(renderCount * instanceStride);
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(instances.slice(0L, data.remaining()), data);
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    public int getRenderCount() {
        return renderCount;
    }

    /** Binds the instances under the uniform name and draws the template once per instance. */
    public void render(RenderPass pass, String instanceUniform) {
        if (renderCount <= 0) {
            return;
        }
        pass.setUniform(instanceUniform, instances.slice(0L, (long) renderCount * instanceStride));
        pass.setVertexBuffer(0, vertices.slice());
        pass.draw(vertexCount, renderCount, 0, 0);
    }

    public void destroy() {
        vertices.close();
        if (instances != null) instances.close();
        instances = null;
        renderCount = 0;
    }
}
