// Stand-in for the game's OpenGL backend: the vertex array a program draws with.
package com.mojang.renderpearl.backend.opengl;

public class VertexArray {
}
