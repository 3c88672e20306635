/*
 * Pairs a vertex and a fragment shader from the mod's shader resources and compiles them lazily on
 * the first handle call. It also carries the vertex stride and blend mode that a render pass reads
 * when it binds the program. Texture units are handed out per sampler or texel-buffer name, and
 * close deletes the program, so a later handle call compiles it again.
 */
package net.draverix.render.gl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

public final class GlProgram implements AutoCloseable {
    public enum Blend { REPLACE, PREMULTIPLIED, ADDITIVE, ALPHA_ADDITIVE }

    public final int stride;
    public final Blend blend;

    private final String vertex;
    private final String fragment;
    private final Map<String, Integer> units = new LinkedHashMap<>();
    private int handle;

    public GlProgram(String vertex, String fragment, int stride, Blend blend) {
        this.vertex = vertex;
        this.fragment = fragment;
        this.stride = stride;
        this.blend = blend;
    }

    public int handle() {
        if (handle == 0) compile();
        return handle;
    }

    public int uniform(String name) {
        // The location is not cached: each call queries GL again and compiles the program first if
        // needed.
        return GL20C.glGetUniformLocation(handle(), name);
    }

    public int textureUnit(String name) {
        // Units are numbered by first request: the first name gets 0, the second gets 1, and a
        // repeated name gets its first unit back. A seventeenth distinct name throws and leaves
        // the map unchanged.
        return units.computeIfAbsent(name, n -> {
            if (units.size() >= 16) throw new IllegalStateException("Too many effect samplers");
            return units.size();
        });
    }

    private static int shader(String path, int type) {
        int shader = GL20C.glCreateShader(type);
        try (InputStream in = GlProgram.class.getResourceAsStream("/assets/physicsmod/shaders/" + path)) {
            if (in == null) throw new IOException("Missing shader " + path);
            GL20C.glShaderSource(shader,
                new String(in.readAllBytes(), StandardCharsets.UTF_8));
            GL20C.glCompileShader(shader);
            if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0)
                throw new IllegalStateException(path + ": "
                    + GL20C.glGetShaderInfoLog(shader));
            return shader;
        } catch (IOException | RuntimeException e) {
            GL20C.glDeleteShader(shader);
            throw new IllegalStateException("Unable to compile " + path, e);
        }
    }

    private void compile() {
        // The vertex shader is compiled outside the try, so a fragment or link failure still
        // deletes it in finally.
        int vertexShader = shader(vertex + ".vsh", GL20C.GL_VERTEX_SHADER);
        int fragmentShader = 0;
        int program = 0;

        try {
            fragmentShader = shader(fragment + ".fsh", GL20C.GL_FRAGMENT_SHADER);
            program = GL20C.glCreateProgram();
            GL20C.glAttachShader(program, vertexShader);
            GL20C.glAttachShader(program, fragmentShader);
            // Attribute locations 0 and 1 match what setVertexBuffer enables. Two output names are
            // bound to output 0 and two to output 1, so whichever name a shader uses lands there;
            // a name the shader lacks has no effect.
            GL20C.glBindAttribLocation(program, 0, "Position");
            GL20C.glBindAttribLocation(program, 1, "UV0");
            GL30C.glBindFragDataLocation(program, 0, "fragColor");
            GL30C.glBindFragDataLocation(program, 0, "out_color");
            GL30C.glBindFragDataLocation(program, 1, "fireDepthData");
            GL30C.glBindFragDataLocation(program, 1, "fireTransmittance");
            GL20C.glLinkProgram(program);
            if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == 0)
                throw new IllegalStateException(fragment + ": "
                    + GL20C.glGetProgramInfoLog(program));
            handle = program;
            // Resetting the local stops finally from deleting the program that linked.
            program = 0;
        } finally {
            GL20C.glDeleteShader(vertexShader);
            if (fragmentShader != 0) GL20C.glDeleteShader(fragmentShader);
            if (program != 0) GL20C.glDeleteProgram(program);
        }
    }

    @Override
    public void close() {
        if (handle != 0) {
            GL20C.glDeleteProgram(handle);
            handle = 0;
        }
        units.clear();
    }
}
