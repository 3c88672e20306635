// Stand-in for the game's render device API: what a render pass draws into.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.pipeline.RenderPassLayout;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import org.joml.Vector4f;

public record RenderPassDescriptor(String label, RenderPassLayout layout, List<RenderPass.Attachment> attachments,
        RenderPass.RenderArea area) {
    public static Builder builder(Supplier<String> label, RenderPassLayout layout) {
        return new Builder(label.get(), layout);
    }

    public static class Builder {
        private final String label;
        private final RenderPassLayout layout;
        private final List<RenderPass.Attachment> attachments = new ArrayList<>();

        private Builder(String label, RenderPassLayout layout) {
            this.label = label;
            this.layout = layout;
        }

        public Builder withAttachment(GpuTextureView view, Vector4f clearColor) {
            attachments.add(new RenderPass.Attachment(view, Optional.ofNullable(clearColor)));
            return this;
        }

        public RenderPassDescriptor build() {
            GpuTextureView first = attachments.get(0).view();
            return build(new RenderPass.RenderArea(0, 0, first.getWidth(0), first.getHeight(0)));
        }

        public RenderPassDescriptor build(RenderPass.RenderArea area) {
            if (attachments.size() != layout.formats().size())
                throw new IllegalStateException("Attachments do not match the layout " + layout.name());
            for (int i = 0; i < attachments.size(); i++)
                if (attachments.get(i).view().texture().getFormat() != layout.formats().get(i))
                    throw new IllegalStateException("Attachment " + i + " does not have the format of " + layout.name());
            return new RenderPassDescriptor(label, layout, List.copyOf(attachments), area);
        }
    }
}
