/*
 * Maps each supported pixel format to the three GL enums texture allocation needs: internal
 * storage format, client pixel format and component type.
 */
package net.draverix.render.gl;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL30C.*;

public enum GpuFormat {
    R8_UNORM(GL_R8, GL_RED, GL_UNSIGNED_BYTE),
    /**
     * Integer internal formats need an _INTEGER client format, hence GL_RED_INTEGER.
     */
    R32_UINT(GL_R32UI, GL_RED_INTEGER, GL_UNSIGNED_INT),
    RGBA8_UNORM(GL_RGBA8, GL_RGBA, GL_UNSIGNED_BYTE),
    R16_FLOAT(GL_R16F, GL_RED, GL_FLOAT),
    RG16_FLOAT(GL_RG16F, GL_RG, GL_FLOAT),
    RGBA16_FLOAT(GL_RGBA16F, GL_RGBA, GL_FLOAT),
    RGBA32_FLOAT(GL_RGBA32F, GL_RGBA, GL_FLOAT);

    public final int internal;
    public final int external;
    public final int type;

    GpuFormat(final int internal, final int external, final int type) {
        this.internal = internal;
        this.external = external;
        this.type = type;
    }
}
