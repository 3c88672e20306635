package net.draverix.physics;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.physics.PxRigidActor;
import physx.physics.PxRigidBody;

/** A simulated object drawn with its models: its transformation follows its rigid body. */
public class PhysicsEntity implements IRigidBody {
    public enum Type {
        PARTICLE
    }

    public final Type type;
    public final List<Model> models = new ArrayList<>();
    public final List<PhysicsEntity> children = new ArrayList<>();
    public float scale = 1;
    public boolean backfaceCulling;
    /** Seconds left before the world removes the entity. */
    public double lifetime = Double.POSITIVE_INFINITY;
    private int color = -1;
    private final Matrix4d transformation = new Matrix4d();
    private final Matrix4d oldTransformation = new Matrix4d();
    private PxRigidActor rigidBody;
    private boolean destroyed;

    /** A child of parent when that is not null. */
    public PhysicsEntity(Type type, PhysicsEntity parent) {
        this.type = type;
        models.add(new Model());
        if (parent != null) parent.children.add(this);
    }

    public Matrix4d getTransformation() {
        return transformation;
    }

    public Matrix4d getOldTransformation() {
        return oldTransformation;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public PxRigidActor getRigidBody() {
        return rigidBody;
    }

    /** Released with its world, or when the world removes it; a body not made yet is not destroyed. */
    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    /** The fragment is one box of the entity's scale around its origin. */
    @Override
    public Vector3f getLiquidHalfExtents() {
        return new Vector3f(scale * 0.5f);
    }

    @Override
    public Vector3f getLiquidLocalCenter() {
        return new Vector3f();
    }

    @Override
    public boolean isKinematicOrFrozen() {
        return false;
    }

    @Override
    public float getMass() {
        return rigidBody instanceof PxRigidBody body ? body.getMass() : 0;
    }

    void destroy() {
        destroyed = true;
    }

    void setRigidBody(PxRigidActor rigidBody) {
        this.rigidBody = rigidBody;
    }

    /** After a step: the old transformation keeps the last one, the new one is the body's pose plus the world offset. */
    void syncFromBody(Vector3dc offset) {
        if (rigidBody == null) return;
        oldTransformation.set(transformation);
        PxTransform pose = rigidBody.getGlobalPose();
        PxVec3 p = pose.getP();
        PxQuat q = pose.getQ();
        Vector3d s = transformation.getScale(new Vector3d());
        transformation.translationRotateScale(p.getX() + offset.x(), p.getY() + offset.y(), p.getZ() + offset.z(),
                q.getX(), q.getY(), q.getZ(), q.getW(), s.x, s.y, s.z);
    }

    /** The pose of the transformation less the world offset, as PhysX floats. */
    PxTransform toPxTransform(Vector3dc offset) {
        Vector3d t = transformation.getTranslation(new Vector3d()).sub(offset);
        Quaterniond r = transformation.getNormalizedRotation(new Quaterniond());
        PxVec3 p = new PxVec3((float) t.x, (float) t.y, (float) t.z);
        PxQuat q = new PxQuat((float) r.x, (float) r.y, (float) r.z, (float) r.w);
        PxTransform transform = new PxTransform(p, q);
        p.destroy();
        q.destroy();
        return transform;
    }
}
