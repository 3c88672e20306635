package net.draverix.physics;

import org.joml.Vector3f;

/** Gravity and time step of a physics world. */
public class DynamicsWorld {
    private final Vector3f gravity = new Vector3f(0, -9.81f, 0);

    public Vector3f getGravity() {
        return gravity;
    }

    /** One client tick. */
    public float getFixedTimeStep() {
        return 1 / 20f;
    }
}
