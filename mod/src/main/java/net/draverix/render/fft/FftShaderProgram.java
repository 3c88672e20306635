/*
 * Compiles and links one OpenGL compute shader from a loaded kernel source and then sets its
 * uniforms by name. A caller builds it with compute, makes it current with use before any set
 * call, and deletes the GL program with close.
 */
package net.draverix.render.fft;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL43C;

/// An OpenGL compute program for one FFT ocean kernel, with its uniforms set by name.
final class FftShaderProgram implements OceanComputeBackend.Program {
    private final int program;
    private final Map<String, Integer> locations = new HashMap<>();

    private FftShaderProgram(int program) {
        this.program = program;
    }

    /// Loads the kernel source (with its includes), fills the placeholders, adapts the version line
    /// to the context and links the program.
    static FftShaderProgram compute(String path, Map<String, String> replacements) {
        String source = ShaderSource.load(path);
        // Each key is replaced at every place it occurs, in the map's iteration order, so text
        // brought in by one value can be rewritten by a later entry.
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            source = source.replace(replacement.getKey(), replacement.getValue());
        }
        source = OceanGlCompat.adaptComputeShaderSource(source);
        int shader = GL20C.glCreateShader(GL43C.GL_COMPUTE_SHADER);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
            String log = GL20C.glGetShaderInfoLog(shader);
            GL20C.glDeleteShader(shader);
            throw new IllegalStateException("Cannot compile " + path + ": " + log);
        }
        int program = GL20C.glCreateProgram();
        GL20C.glAttachShader(program, shader);
        GL20C.glLinkProgram(program);
        // After linking, the shader is only flagged for deletion, and GL frees it together with
        // the program. Each failure path also deletes what it made before it throws.
        GL20C.glDeleteShader(shader);
        if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == 0) {
            String log = GL20C.glGetProgramInfoLog(program);
            GL20C.glDeleteProgram(program);
            throw new IllegalStateException("Cannot link " + path + ": " + log);
        }
        return new FftShaderProgram(program);
    }

    void use() {
        GL20C.glUseProgram(program);
    }

    /**
     * glUniform calls act on whichever program is current, so use must come first or the value
     * lands in another program.
     */
    void set(String name, int value) {
        GL20C.glUniform1i(location(name), value);
    }

    void set(String name, float value) {
        GL20C.glUniform1f(location(name), value);
    }

    void set(String name, float x, float y, float z, float w) {
        GL20C.glUniform4f(location(name), x, y, z, w);
    }

    /**
     * Each name is looked up once and cached, including -1 for a name the linked program lacks; GL
     * then ignores every later set on that name.
     */
    private int location(String name) {
        return locations.computeIfAbsent(name, key -> GL20C.glGetUniformLocation(program, key));
    }

    @Override
    public void close() {
        GL20C.glDeleteProgram(program);
    }
}
