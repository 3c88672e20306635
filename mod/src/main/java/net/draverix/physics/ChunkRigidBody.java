/*
 * Builds one PhysX kinematic actor that collides like a 4×4×4 cell of level blocks. ofBlocks walks
 * the cell and attaches one box per collision AABB of each exposed block through attachBox, which
 * scales each box's centre and half extents by the scale vector. The actor is made only when the
 * first box is attached. After that, callers move the whole cell with setKinematicTarget and free
 * the native actor with destroy.
 */
package net.draverix.physics;

import net.draverix.physics.vines.VineHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.geometry.PxBoxGeometry;
import physx.physics.PxRigidActor;
import physx.physics.PxRigidBodyFlagEnum;
import physx.physics.PxRigidDynamic;
import physx.physics.PxShape;

/**
 * A kinematic collider for a cell of blocks: boxes given in block units from the cell origin,
 * baked at a scale, moved as a whole by kinematic targets.
 */
public class ChunkRigidBody {
    /**
     * Native PhysX actor owned by this object; it is freed only by destroy.
     */
    private final PxRigidDynamic actor;
    private final Vector3dc scale;

    public ChunkRigidBody(double x, double y, double z, Quaterniondc orientation, Vector3dc scale) {
        this.scale = scale;
        PxTransform pose = transform(x, y, z, orientation);
        actor = DynamicsWorld.getPhysics().createRigidDynamic(pose);
        // The native transform is freed right after the actor is created from it.
        pose.destroy();
        // Kinematic means PhysX moves the actor only through kinematic targets, never through
        // gravity or contacts.
        actor.setRigidBodyFlag(PxRigidBodyFlagEnum.eKINEMATIC, true);
    }

    /**
     * A body for the cell of 4 blocks per axis from (startX, startY, startZ) of the level, placed at
     * origin (physics coordinates) with the orientation and scale; null when no block of the cell
     * gets a box.
     */
    public static ChunkRigidBody ofBlocks(Level level, int startX, int startY, int startZ, Vector3dc origin, Quaterniondc orientation, Vector3dc scale) {
        // Stays null until the first box, so a cell with nothing to collide with creates no native
        // actor at all.
        ChunkRigidBody body = null;
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    BlockPos pos = new BlockPos(startX + x, startY + y, startZ + z);
                    BlockState state = level.getBlockState(pos);
                    VoxelShape shape = state.getCollisionShape(level, pos);
                    // Skips blocks with no collision shape, blocks that have a vine setting, and
                    // blocks whose six neighbours are all solid full cubes.
                    if (shape.isEmpty() || VineHelper.getSetting(state) != null || !hasExposedNeighbour(level, pos)) continue;
                    for (AABB box : shape.toAabbs()) {
                        if (body == null) {
                            body = new ChunkRigidBody(origin.x(), origin.y(), origin.z(), orientation, scale);
                        }
                        // Example: a bottom slab at y = 2 of the cell has minY 0 and maxY 0.5, so
                        // sizeY is 0.5 and the box centre is 2 + 0 + 0.25 = 2.25.
                        double sizeX = box.maxX - box.minX, sizeY = box.maxY - box.minY, sizeZ = box.maxZ - box.minZ;
                        body.attachBox((float) (x + box.minX + sizeX * 0.5), (float) (y + box.minY + sizeY * 0.5),
                                (float) (z + box.minZ + sizeZ * 0.5), (float) sizeX, (float) sizeY, (float) sizeZ);
                    }
                }
            }
        }
        return body;
    }

    private static boolean hasExposedNeighbour(Level level, BlockPos pos) {
        return isTranslucent(level, pos.above()) || isTranslucent(level, pos.below()) || isTranslucent(level, pos.north())
                || isTranslucent(level, pos.east()) || isTranslucent(level, pos.south()) || isTranslucent(level, pos.west());
    }

    /**
     * A neighbour lets the block be touched if its shape is not a full cube or if it has no
     * collision.
     */
    private static boolean isTranslucent(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !Block.isShapeFullBlock(state.getShape(level, pos)) || state.getCollisionShape(level, pos).isEmpty();
    }

    /** A box centred at (x, y, z) of the given size, in block units from the cell origin. */
    public void attachBox(float x, float y, float z, float sizeX, float sizeY, float sizeZ) {
        // PxBoxGeometry takes half extents, hence the 0.5; for example, sizeX 1 with scale.x 2
        // gives a half extent of 1.
        PxBoxGeometry box = new PxBoxGeometry((float) (sizeX * 0.5 * scale.x()), (float) (sizeY * 0.5 * scale.y()), (float) (sizeZ * 0.5 * scale.z()));
        PxShape shape = DynamicsWorld.createShape(box);
        PxVec3 p = new PxVec3((float) (x * scale.x()), (float) (y * scale.y()), (float) (z * scale.z()));
        PxQuat q = new PxQuat(0, 0, 0, 1);
        PxTransform local = new PxTransform(p, q);
        shape.setLocalPose(local);
        actor.attachShape(shape);
        // attachShape gives the actor its own reference, so releasing this one leaves the shape
        // attached.
        shape.release();
        box.destroy();
        p.destroy();
        q.destroy();
        local.destroy();
    }

    public PxRigidActor getActor() {
        return actor;
    }

    public void setKinematicTarget(double x, double y, double z, Quaterniondc orientation) {
        PxTransform target = transform(x, y, z, orientation);
        actor.setKinematicTarget(target);
        target.destroy();
    }

    public void destroy() {
        actor.release();
    }

    /**
     * PhysX takes floats, so the doubles are narrowed; the quaternion is passed in x, y, z, w
     * order.
     */
    private static PxTransform transform(double x, double y, double z, Quaterniondc orientation) {
        PxVec3 p = new PxVec3((float) x, (float) y, (float) z);
        PxQuat q = new PxQuat((float) orientation.x(), (float) orientation.y(), (float) orientation.z(), (float) orientation.w());
        PxTransform transform = new PxTransform(p, q);
        p.destroy();
        q.destroy();
        return transform;
    }
}
