package net.draverix.physics.liquid.compute;

import org.joml.Vector3f;

/** What the liquid pushed on one rigid body during a step. */
record LiquidRigidBodyImpulse(int bodyId, Vector3f impulse, Vector3f angularImpulse, int contacts) {
}
