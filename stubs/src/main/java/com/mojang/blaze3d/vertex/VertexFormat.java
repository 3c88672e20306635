// Stand-in for the game's renderer: a vertex layout, and how vertices make primitives.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.GpuFormat;
import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    public enum Mode {
        QUADS
    }

    private final List<VertexFormatElement> elements;

    public VertexFormat() {
        this(List.of());
    }

    /** Host side: a layout of these elements, packed in order. */
    public VertexFormat(VertexFormatElement... elements) {
        this(List.of(elements));
    }

    private VertexFormat(List<VertexFormatElement> elements) {
        this.elements = List.copyOf(elements);
    }

    public static Builder builder(int binding) {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    /** Bytes per vertex: the attributes packed one after another. */
    public int getVertexSize() {
        int size = 0;
        for (VertexFormatElement element : elements) size += element.byteSize();
        return size;
    }

    /** Byte offset of the element in a vertex, or -1 when the layout lacks it. */
    public int getOffset(VertexFormatElement element) {
        int offset = 0;
        for (VertexFormatElement e : elements) {
            if (e.equals(element)) return offset;
            offset += e.byteSize();
        }
        return -1;
    }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();

        public Builder addAttribute(String name, GpuFormat format) {
            elements.add(new VertexFormatElement(name, format));
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(elements);
        }
    }
}
