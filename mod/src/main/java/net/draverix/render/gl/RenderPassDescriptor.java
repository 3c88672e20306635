/*
 * Gathers what a render pass needs through chained calls that each return the same descriptor:
 * colour attachments pile up in call order, while the depth attachment and the render area each
 * hold one value that a later call replaces.
 */
package net.draverix.render.gl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4f;

public final class RenderPassDescriptor {
    record Attachment(GpuTextureView view, Optional<Vector4f> clear) {
    }

    final List<Attachment> colors = new ArrayList<>();

    GpuTextureView depth;

    /**
     * Empty until withDepthAttachment sets it, so it starts out non-null.
     */
    OptionalDouble depthClear = OptionalDouble.empty();

    RenderPass.RenderArea area;

    public static RenderPassDescriptor create(Supplier<String> name) {
        return new RenderPassDescriptor();
    }

    public RenderPassDescriptor withColorAttachment(GpuTextureView view, Optional<Vector4f> clear) {
        colors.add(new Attachment(view, clear));
        return this;
    }

    public RenderPassDescriptor withDepthAttachment(GpuTextureView view, OptionalDouble clear) {
        this.depth = view;
        this.depthClear = clear;
        return this;
    }

    public RenderPassDescriptor withRenderArea(RenderPass.RenderArea area) {
        this.area = area;
        return this;
    }
}
