package net.draverix.compat;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

/** Sodium glue. */
public final class Sodium {
    private Sodium() {
    }

    /** Byte offset of the texture coordinates in a vertex of the format. */
    public static long getTextureElementOffset(VertexFormat format) {
        return format.getOffset(VertexFormatElement.UV0);
    }
}
