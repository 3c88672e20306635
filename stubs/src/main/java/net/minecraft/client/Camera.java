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
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    private boolean initialized;
    private net.minecraft.world.entity.Entity entity;
    private net.minecraft.world.level.BlockGetter level;

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Follows the entity: the camera is at its eyes (here its position plus 1.62). */
    public void setup(net.minecraft.world.level.BlockGetter level, net.minecraft.world.entity.Entity entity, boolean detached,
            boolean thirdPersonReverse, float partialTick) {
        this.level = level;
        this.entity = entity;
        this.initialized = true;
        setPosition(entity.getX(), entity.getY() + 1.62, entity.getZ());
    }

    /** Water when the camera's block holds water, else none. */
    public net.minecraft.world.level.material.FogType getFluidInCamera() {
        if (!initialized) return net.minecraft.world.level.material.FogType.NONE;
        return level.getFluidState(net.minecraft.core.BlockPos.containing(position.x, position.y, position.z)).isEmpty()
            ? net.minecraft.world.level.material.FogType.NONE : net.minecraft.world.level.material.FogType.WATER;
    }
}
