// Stand-in for the game's OpenGL backend: a pipeline compiled for OpenGL, with its primitive mode.
package com.mojang.renderpearl.backend.opengl;

public class GlRenderPipeline {
    private final GlProgram program;
    private final int primitiveTopology;

    public GlRenderPipeline(GlProgram program, int primitiveTopology) {
        this.program = program;
        this.primitiveTopology = primitiveTopology;
    }

    public GlProgram program() {
        return program;
    }

    /** The OpenGL primitive mode the pipeline draws with (GL_TRIANGLES, ...). */
    public int primitiveTopology() {
        return primitiveTopology;
    }
}
