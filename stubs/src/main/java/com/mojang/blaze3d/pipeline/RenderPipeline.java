// Stand-in for the game's renderer: a render pipeline keeps what its builder was given.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Builder settings;

    private RenderPipeline(Builder settings) {
        this.settings = settings;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.take(snippet.settings);
        return builder;
    }

    public String getLocation() {
        return settings.location;
    }

    public Identifier getVertexShader() {
        return settings.vertexShader;
    }

    public Identifier getFragmentShader() {
        return settings.fragmentShader;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return List.copyOf(settings.bindGroupLayouts);
    }

    public Map<Integer, VertexFormat> getVertexBindings() {
        return Map.copyOf(settings.vertexBindings);
    }

    public DepthStencilState getDepthStencilState() {
        return settings.depthStencilState;
    }

    @Override
    public String toString() {
        return settings.location;
    }

    public record Snippet(Builder settings) {
    }

    public static class Builder {
        private String location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final Map<Integer, VertexFormat> vertexBindings = new TreeMap<>();
        private final Map<Integer, ColorTargetState> colorTargets = new TreeMap<>();
        private DepthStencilState depthStencilState;
        private boolean cull = true;
        private PrimitiveTopology topology;

        private void take(Builder other) {
            if (other.location != null) location = other.location;
            if (other.vertexShader != null) vertexShader = other.vertexShader;
            if (other.fragmentShader != null) fragmentShader = other.fragmentShader;
            bindGroupLayouts.addAll(other.bindGroupLayouts);
            vertexBindings.putAll(other.vertexBindings);
            colorTargets.putAll(other.colorTargets);
            if (other.depthStencilState != null) depthStencilState = other.depthStencilState;
            // Unlike the game's builder, which leaves cull unset until a snippet sets it, this
            // stub copies cull from every snippet. A later snippet that never called withCull
            // therefore resets it to true.
            cull = other.cull;
            if (other.topology != null) topology = other.topology;
        }

        private Builder copy() {
            Builder copy = new Builder();
            copy.take(this);
            return copy;
        }

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withVertexShader(String shader) {
            return withVertexShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return withFragmentShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            vertexBindings.put(binding, format);
            return this;
        }

        public Builder withColorTargetState(int target, ColorTargetState state) {
            colorTargets.put(target, state);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return withColorTargetState(0, state);
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(copy());
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("A render pipeline needs a location");
            return new RenderPipeline(copy());
        }
    }
}
