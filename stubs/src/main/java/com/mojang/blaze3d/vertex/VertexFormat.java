// Stand-in for the game's renderer: a vertex layout, and how vertices make primitives.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        QUADS
    }
}
