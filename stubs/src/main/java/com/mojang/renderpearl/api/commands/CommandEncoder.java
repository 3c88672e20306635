// Stand-in for the game's render device API: copies data into textures and buffers at once.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPassLayout;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.joml.Vector4f;

public class CommandEncoder {
    private int submits;
    private final Consumer<RenderPass> passes;

    public CommandEncoder() {
        this(pass -> {
        });
    }

    /** Host side: each render pass created is handed to the consumer. */
    public CommandEncoder(Consumer<RenderPass> passes) {
        this.passes = passes;
    }

    public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
        RenderPass pass = new RenderPass(descriptor.label(), descriptor.layout(), descriptor.attachments(), descriptor.area());
        passes.accept(pass);
        return pass;
    }

    public RenderPass createRenderPass(Supplier<String> label, RenderPassLayout layout, GpuTextureView view,
            Optional<Vector4f> clearColor) {
        return createRenderPass(RenderPassDescriptor.builder(label, layout).withAttachment(view, clearColor.orElse(null)).build());
    }

    /** Copies the bytes from the data's position to its limit into the slice. */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        int length = data.remaining();
        if (length > slice.length()) throw new IllegalArgumentException("Data larger than the buffer slice");
        data.get(data.position(), slice.buffer().bytes(), (int) slice.offset(), length);
    }

    public void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int depthOrLayer, int x, int y,
            int width, int height) {
        int pixel = texture.getFormat().pixelSize();
        int levelWidth = texture.getWidth(mipLevel);
        int layerSize = levelWidth * texture.getHeight(mipLevel) * pixel;
        byte[] target = texture.levelBytes(mipLevel);
        for (int row = 0; row < height; row++) {
            int offset = layerSize * depthOrLayer + ((y + row) * levelWidth + x) * pixel;
            data.get(data.position() + row * width * pixel, target, offset, width * pixel);
        }
    }

    public void submit() {
        submits++;
    }

    public int submits() {
        return submits;
    }

    /** A fence over what was submitted so far; here everything is done at once. */
    public GpuFence createFence() {
        return new GpuFence();
    }
}
