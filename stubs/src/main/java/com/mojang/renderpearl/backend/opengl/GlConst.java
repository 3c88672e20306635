// Stand-in for the game's OpenGL backend: render device formats as OpenGL internal formats.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import org.lwjgl.opengl.GL30C;

public final class GlConst {
    private GlConst() {
    }

    public static int toGlInternalId(GpuFormat format) {
        return switch (format) {
            case R8_UNORM -> GL30C.GL_R8;
            case RG8_UNORM -> GL30C.GL_RG8;
            case RGBA8_UNORM -> GL30C.GL_RGBA8;
            case R16_FLOAT -> GL30C.GL_R16F;
            case RG16_FLOAT -> GL30C.GL_RG16F;
            case RGBA16_FLOAT -> GL30C.GL_RGBA16F;
            case R32_FLOAT -> GL30C.GL_R32F;
            case RG32_FLOAT -> GL30C.GL_RG32F;
            case RGB32_FLOAT -> GL30C.GL_RGB32F;
            case RGBA32_FLOAT -> GL30C.GL_RGBA32F;
            case R32_UINT -> GL30C.GL_R32UI;
            case R32_SINT -> GL30C.GL_R32I;
            case DEPTH32_FLOAT, D32_FLOAT -> GL30C.GL_DEPTH_COMPONENT32F;
        };
    }
}
