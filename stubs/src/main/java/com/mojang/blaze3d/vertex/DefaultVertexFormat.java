// Stand-in for the game's renderer: the built-in vertex layouts.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.GpuFormat;

public final class DefaultVertexFormat {
    /**
     * An empty layout in this stub, with no elements and a vertex size of zero, unlike Minecraft,
     * where it holds position, UV0 and colour.
     */
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat();
    public static final VertexFormat POSITION = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT).build();
    public static final VertexFormat BLOCK = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM).addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV2", GpuFormat.R32_SINT).addAttribute("Normal", GpuFormat.RGBA8_UNORM).build();
    public static final VertexFormat ENTITY = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM).addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.R32_SINT).addAttribute("UV2", GpuFormat.R32_SINT)
            .addAttribute("Normal", GpuFormat.RGBA8_UNORM).build();
}
