// Stand-in for Minecraft's renderer: a stack of model transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import org.joml.Matrix4f;

public class PoseStack {
    private final ArrayDeque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose(new Matrix4f()));
    }

    public Pose last() {
        return poses.getLast();
    }

    public void pushPose() {
        poses.addLast(new Pose(new Matrix4f(last().pose())));
    }

    public void popPose() {
        poses.removeLast();
    }

    public void translate(float x, float y, float z) {
        last().pose().translate(x, y, z);
    }

    /**
     * A pose here holds only the model matrix, unlike Minecraft, whose pose also keeps a normal
     * matrix.
     */
    public static final class Pose {
        private final Matrix4f pose;

        public Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }
    }
}
