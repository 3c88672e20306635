package net.draverix.render.shader;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.GpuFormat;

/**
 * Vertex layouts shared by the mod's shaders.
 */
public final class PhysicsShaders {
    /** A smoke instance record: three RGBA32F words, 48 bytes, as the smoke writers write them. */
    public static final VertexFormat SMOKE_INSTANCE_FORMAT = VertexFormat.builder(0)
        .addAttribute("SmokeWord0", GpuFormat.RGBA32_FLOAT)
        .addAttribute("SmokeWord1", GpuFormat.RGBA32_FLOAT)
        .addAttribute("SmokeWord2", GpuFormat.RGBA32_FLOAT)
        .build();

    private PhysicsShaders() {
    }
}
