// Stand-in for the game's render device API: the named uniforms a pipeline binds.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import java.util.ArrayList;
import java.util.List;

public record BindGroupLayout(List<Entry> entries) {
    public record Entry(String name, UniformType type, GpuFormat format) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            return withUniform(name, type, null);
        }

        public Builder withUniform(String name, UniformType type, GpuFormat format) {
            entries.add(new Entry(name, type, format));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(List.copyOf(entries));
        }
    }
}
