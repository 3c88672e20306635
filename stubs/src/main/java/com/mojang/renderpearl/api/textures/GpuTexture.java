// Stand-in for the game's render device API: a texture whose levels hold bytes in memory.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;
    private final byte[][] levels;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
        this.levels = new byte[mipLevels][];
        for (int level = 0; level < mipLevels; level++)
            levels[level] = new byte[getWidth(level) * getHeight(level) * depthOrLayers * format.pixelSize()];
    }

    public String getLabel() {
        return label;
    }

    public int usage() {
        return usage;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public int getDepthOrLayers() {
        return depthOrLayers;
    }

    public int getMipLevels() {
        return mipLevels;
    }

    /** The bytes of one mip level, all layers after each other. */
    public byte[] levelBytes(int mipLevel) {
        return levels[mipLevel];
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
