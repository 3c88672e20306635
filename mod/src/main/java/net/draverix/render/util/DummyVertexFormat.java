package net.draverix.render.util;

import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Tells the attributes of a vertex layout that only hold a place: those named with the Dummy prefix.
 */
public final class DummyVertexFormat {
    public static final String PREFIX = "Dummy";

    private DummyVertexFormat() {
    }

    public static boolean isDummy(VertexFormat format, int index) {
        return format.getElements().get(index).name().startsWith(PREFIX);
    }
}
