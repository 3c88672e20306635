package net.draverix.physics.liquid.compute;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** An oriented box of a rigid body that the liquid collides with and pushes. */
record DynamicCollisionBox(int bodyId, Vector3f center, Vector3f halfExtents, Quaternionf rotation,
        Vector3f linearVelocity, Vector3f angularVelocity, float inverseMass) {
}
