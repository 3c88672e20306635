// Stand-in for the game's renderer: one named attribute of a vertex layout.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.GpuFormat;

public record VertexFormatElement(String name, GpuFormat format) {
}
