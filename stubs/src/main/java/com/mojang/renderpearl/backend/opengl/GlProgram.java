// Stand-in for the game's OpenGL backend: a linked OpenGL program.
package com.mojang.renderpearl.backend.opengl;

public class GlProgram {
    private final int programId;

    public GlProgram(int programId) {
        this.programId = programId;
    }

    public int getProgramId() {
        return programId;
    }
}
