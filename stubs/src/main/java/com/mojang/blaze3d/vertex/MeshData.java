// Stand-in for the game's renderer: the vertices a buffer builder collected.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, int vertexCount) {
}
