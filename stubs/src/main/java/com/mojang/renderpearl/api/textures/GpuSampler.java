// Stand-in for the game's render device API: a sampler's settings.
package com.mojang.renderpearl.api.textures;

import java.util.Objects;

public class GpuSampler implements AutoCloseable {
    private final AddressMode addressModeU;
    private final AddressMode addressModeV;
    private final FilterMode minFilter;
    private final FilterMode magFilter;
    private final boolean useMipmaps;

    public GpuSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
            boolean useMipmaps) {
        this.addressModeU = addressModeU;
        this.addressModeV = addressModeV;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.useMipmaps = useMipmaps;
    }

    public AddressMode addressModeU() {
        return addressModeU;
    }

    public AddressMode addressModeV() {
        return addressModeV;
    }

    public FilterMode minFilter() {
        return minFilter;
    }

    public FilterMode magFilter() {
        return magFilter;
    }

    public boolean useMipmaps() {
        return useMipmaps;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && other instanceof GpuSampler sampler
            && addressModeU == sampler.addressModeU && addressModeV == sampler.addressModeV
            && minFilter == sampler.minFilter && magFilter == sampler.magFilter && useMipmaps == sampler.useMipmaps;
    }

    @Override
    public int hashCode() {
        return Objects.hash(addressModeU, addressModeV, minFilter, magFilter, useMipmaps);
    }

    @Override
    public void close() {
    }
}
