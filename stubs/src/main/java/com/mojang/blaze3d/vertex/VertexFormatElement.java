// Stand-in for the game's renderer: one named attribute of a vertex layout, with its size in bytes.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.GpuFormat;

public record VertexFormatElement(String name, GpuFormat format) {
    public static final VertexFormatElement POSITION = new VertexFormatElement("Position", GpuFormat.RGB32_FLOAT);
    public static final VertexFormatElement COLOR = new VertexFormatElement("Color", GpuFormat.RGBA8_UNORM);
    public static final VertexFormatElement UV0 = new VertexFormatElement("UV0", GpuFormat.RG32_FLOAT);
    public static final VertexFormatElement NORMAL = new VertexFormatElement("Normal", GpuFormat.RGBA8_UNORM);

    public int byteSize() {
        return format.pixelSize();
    }
}
