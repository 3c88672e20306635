package net.draverix.physics;

import org.joml.Vector3f;

import physx.physics.PxRigidActor;

/** Something simulated in a physics world's PhysX scene. */
public interface IRigidBody {
    /** The PhysX actor; null until the world has made it on its tick. */
    PxRigidActor getRigidBody();

    boolean isDestroyed();

    /** Half extents of the box the liquid collides with, in body space. */
    Vector3f getLiquidHalfExtents();

    /** Centre of that box relative to the body's origin, in body space. */
    Vector3f getLiquidLocalCenter();

    boolean isKinematicOrFrozen();

    float getMass();
}
