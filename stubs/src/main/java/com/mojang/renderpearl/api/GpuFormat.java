// Stand-in for the game's render device API: texture and vertex data formats.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    R8_UNORM(1),
    RG8_UNORM(2),
    RGBA8_UNORM(4),
    R16_FLOAT(2),
    RG16_FLOAT(4),
    RGBA16_FLOAT(8),
    R32_FLOAT(4),
    RG32_FLOAT(8),
    RGB32_FLOAT(12),
    RGBA32_FLOAT(16),
    R32_UINT(4),
    R32_SINT(4),
    DEPTH32_FLOAT(4),
    D32_FLOAT(4);

    private final int pixelSize;

    GpuFormat(int pixelSize) {
        this.pixelSize = pixelSize;
    }

    public int pixelSize() {
        return pixelSize;
    }

    /** The type of one component, read from the format's name (32-bit float unless named otherwise). */
    public ComponentType componentType() {
        String name = name();
        if (name.endsWith("_UINT")) return ComponentType.UINT_32;
        if (name.endsWith("_SINT")) return ComponentType.SINT_32;
        if (name.endsWith("8_UNORM")) return ComponentType.UNORM_8;
        if (name.endsWith("16_FLOAT")) return ComponentType.FLOAT_16;
        return ComponentType.FLOAT_32;
    }

    public enum ComponentType {
        UNORM_8,
        FLOAT_16,
        FLOAT_32,
        UINT_32,
        SINT_32
    }

    /** The bytes of one block of texels; each format here has 1x1 blocks. */
    public int blockSize() {
        return pixelSize;
    }
}
