// Stand-in for the game's OpenGL backend: the GL state calls the device makes, straight to OpenGL.
package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;

public class GlStateManager {
    /** The active texture unit, as last set by _activeTexture. */
    private int activeTexture = GL13C.GL_TEXTURE0;
    /** The state of each texture unit. */
    private final TextureState[] TEXTURES = new TextureState[16];

    public static void clearGlErrors() {
        while (GL11C.glGetError() != GL11C.GL_NO_ERROR) {
        }
    }

    public void _activeTexture(int texture) {
        activeTexture = texture;
        GL13C.glActiveTexture(texture);
    }

    public void _bindTexture(int texture) {
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
    }

    public int _genTexture() {
        return GL11C.glGenTextures();
    }

    public void _deleteTexture(int texture) {
        GL11C.glDeleteTextures(texture);
    }

    /** One texture unit's state. */
    public static class TextureState {
    }
}
