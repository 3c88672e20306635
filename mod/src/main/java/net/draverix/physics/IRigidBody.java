package net.draverix.physics;

import physx.physics.PxRigidActor;

/** Something simulated in a physics world's PhysX scene. */
public interface IRigidBody {
    /** The PhysX actor; null until the world has made it on its tick. */
    PxRigidActor getRigidBody();
}
