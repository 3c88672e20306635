// Stand-in for Minecraft: a part of an entity model, made of cubes (bounds in model pixels).
package net.minecraft.client.model.geom;

import java.util.List;

public class ModelPart {
    public final List<Cube> cubes;

    public ModelPart(List<Cube> cubes) {
        this.cubes = cubes;
    }

    /** Writes the cubes' vertices at the pose (a mixin target here; nothing is drawn). */
    private void compile(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer buffer, int light, int overlay, int color) {
    }

    public static class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }
}
