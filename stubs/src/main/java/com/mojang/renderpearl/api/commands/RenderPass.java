// Stand-in for the game's render device API: a render pass records what it is told; nothing is drawn.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPassLayout;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.joml.Vector4f;

public class RenderPass implements AutoCloseable {
    public record RenderArea(int x, int y, int width, int height) {
    }

    public record Attachment(GpuTextureView view, Optional<Vector4f> clearColor) {
    }

    /** One recorded draw: the pipeline, uniforms and vertex buffers in effect, and the counts. */
    public record Draw(CompiledRenderPipeline pipeline, Map<String, Object> uniforms, Map<Integer, GpuBufferSlice> vertexBuffers,
            int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
    }

    private final String label;
    private final RenderPassLayout layout;
    private final List<Attachment> attachments;
    private final RenderArea area;
    private CompiledRenderPipeline pipeline;
    private final Map<String, Object> uniforms = new LinkedHashMap<>();
    private final Map<Integer, GpuBufferSlice> vertexBuffers = new LinkedHashMap<>();
    private final List<Draw> draws = new ArrayList<>();
    private boolean closed;

    public RenderPass(String label, RenderPassLayout layout, List<Attachment> attachments, RenderArea area) {
        this.label = label;
        this.layout = layout;
        this.attachments = List.copyOf(attachments);
        this.area = area;
    }

    public RenderPassLayout.Subpass activeSubpass() {
        return layout.subpass(0);
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBuffer buffer) {
        uniforms.put(name, buffer.slice());
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    /**
     * The sampler is ignored in this stub and only the view is recorded, unlike a real pass, which
     * samples the view through it.
     */
    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        uniforms.put(name, view);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        vertexBuffers.put(slot, slice);
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        if (closed) throw new IllegalStateException("Render pass is closed");
        if (pipeline == null) throw new IllegalStateException("No pipeline set");
        draws.add(new Draw(pipeline, Map.copyOf(uniforms), Map.copyOf(vertexBuffers), vertexCount, instanceCount,
                firstVertex, firstInstance));
    }

    public String label() {
        return label;
    }

    /** Host side: the draws recorded so far. */
    public List<Draw> draws() {
        return draws;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Host side: the uniforms bound so far, by name. */
    public Map<String, Object> uniforms() {
        return uniforms;
    }
}
