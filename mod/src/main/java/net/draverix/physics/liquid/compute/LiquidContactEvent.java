package net.draverix.physics.liquid.compute;

import org.joml.Vector3f;

/** A particle that sank into a sink voxel, at that voxel and position. */
public record LiquidContactEvent(int particleIndex, VoxelWorld.Cell block, VoxelWorld.VoxelType blockType,
        Vector3f position) {
}
