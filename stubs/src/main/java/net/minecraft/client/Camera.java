// Stand-in for Minecraft: the camera, with its position in the level.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    /** Host side: moves the camera. */
    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public boolean isInitialized() {
        return true;
    }
}
