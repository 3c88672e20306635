package net.draverix.render;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** A hidden GLFW window whose OpenGL 4.5 core context is made current on the calling thread (run under Xvfb). */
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
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 5);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            window = GLFW.glfwCreateWindow(64, 64, "physicsmod test", 0, 0);
            assumeTrue(window != 0, "no OpenGL 4.5 context");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }
}
