// Stand-in for Iris (an earlier, OpenGL-only version): a program's samplers and their builder (mixin targets here).
package net.irisshaders.iris.gl.program;

public class ProgramSamplers {
    public static class Builder {
    }
}
