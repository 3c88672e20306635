// Stand-in for Minecraft: the GL state cache the renderer keeps (program and active texture unit).
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;

public final class GlStateManager {
    private static int activeTexture = GL13C.GL_TEXTURE0;

    private GlStateManager() {
    }

    public static void _glUseProgram(int program) {
        GL20C.glUseProgram(program);
    }

    public static int _getActiveTexture() {
        return activeTexture;
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture;
        GL13C.glActiveTexture(texture);
    }
}
