package net.draverix.render;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * A hidden GLFW window whose OpenGL 4.5 core context (or the version MESA_GL_VERSION_OVERRIDE gives) is made current
 * on the calling thread (run under Xvfb).
 */
public final class HiddenGlContext {
    private static long window;

    private HiddenGlContext() {
    }

    /** Makes the context current, creating it once; the test is skipped where no display is there. */
    public static synchronized void makeCurrent() {
        if (window == 0) {
            assumeTrue(System.getenv("DISPLAY") != null, "no display: run the tests under xvfb-run");
            assumeTrue(GLFW.glfwInit(), "GLFW could not start");
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            String version = System.getenv().getOrDefault("MESA_GL_VERSION_OVERRIDE", "4.5");
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, version.charAt(0) - '0');
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, version.charAt(2) - '0');
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            window = GLFW.glfwCreateWindow(64, 64, "physicsmod test", 0, 0);
            assumeTrue(window != 0, "no OpenGL " + version + " context");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }
}
