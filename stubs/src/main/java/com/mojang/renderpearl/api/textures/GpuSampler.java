// Stand-in for the game's render device API: a sampler's settings.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
        boolean useMipmaps) implements AutoCloseable {
    @Override
    public void close() {
    }
}
