// Stand-in for the game's renderer: draws a mesh with the current shader. The draw is recorded,
// not rasterised.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public final class BufferUploader {
    /** Host side: the meshes drawn so far. */
    public static final List<MeshData> DRAWN = new ArrayList<>();

    public static void drawWithShader(MeshData mesh) {
        DRAWN.add(mesh);
    }
}
