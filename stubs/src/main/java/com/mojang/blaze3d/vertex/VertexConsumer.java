// Stand-in for Minecraft's renderer: where vertices are written (nothing is drawn here).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
