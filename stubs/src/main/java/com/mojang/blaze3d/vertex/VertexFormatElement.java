// Stand-in for the game's renderer: one element of a vertex layout, with its size in bytes.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(String name, int byteSize) {
    public static final VertexFormatElement POSITION = new VertexFormatElement("Position", 12);
    public static final VertexFormatElement COLOR = new VertexFormatElement("Color", 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement("UV0", 8);
    public static final VertexFormatElement NORMAL = new VertexFormatElement("Normal", 4);
}
