package net.draverix.physics;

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
    private final PxRigidDynamic actor;
    private final Vector3dc scale;

    public ChunkRigidBody(double x, double y, double z, Quaterniondc orientation, Vector3dc scale) {
        this.scale = scale;
        PxTransform pose = transform(x, y, z, orientation);
        actor = DynamicsWorld.getPhysics().createRigidDynamic(pose);
        pose.destroy();
        actor.setRigidBodyFlag(PxRigidBodyFlagEnum.eKINEMATIC, true);
    }

    /** A box centred at (x, y, z) of the given size, in block units from the cell origin. */
    public void attachBox(float x, float y, float z, float sizeX, float sizeY, float sizeZ) {
        PxBoxGeometry box = new PxBoxGeometry((float) (sizeX * 0.5 * scale.x()), (float) (sizeY * 0.5 * scale.y()), (float) (sizeZ * 0.5 * scale.z()));
        PxShape shape = DynamicsWorld.createShape(box);
        PxVec3 p = new PxVec3((float) (x * scale.x()), (float) (y * scale.y()), (float) (z * scale.z()));
        PxQuat q = new PxQuat(0, 0, 0, 1);
        PxTransform local = new PxTransform(p, q);
        shape.setLocalPose(local);
        actor.attachShape(shape);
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

    private static PxTransform transform(double x, double y, double z, Quaterniondc orientation) {
        PxVec3 p = new PxVec3((float) x, (float) y, (float) z);
        PxQuat q = new PxQuat((float) orientation.x(), (float) orientation.y(), (float) orientation.z(), (float) orientation.w());
        PxTransform transform = new PxTransform(p, q);
        p.destroy();
        q.destroy();
        return transform;
    }
}
