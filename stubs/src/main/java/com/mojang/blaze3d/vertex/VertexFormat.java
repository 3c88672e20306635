// Stand-in for the game's renderer: a vertex layout, and how vertices make primitives.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        QUADS
    }

    private final VertexFormatElement[] elements;

    public VertexFormat() {
        this(new VertexFormatElement[0]);
    }

    /** Host side: a layout of these elements, packed in order. */
    public VertexFormat(VertexFormatElement... elements) {
        this.elements = elements;
    }

    public int getVertexSize() {
        int size = 0;
        for (VertexFormatElement element : elements) size += element.byteSize();
        return size;
    }

    /** Byte offset of the element in a vertex, or -1 when the layout lacks it. */
    public int getOffset(VertexFormatElement element) {
        int offset = 0;
        for (VertexFormatElement e : elements) {
            if (e == element) return offset;
            offset += e.byteSize();
        }
        return -1;
    }
}
