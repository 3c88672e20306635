package net.draverix.physics.snow;

import org.joml.Matrix4f;

/**
 * What the level renderer hands the snow of a physics world each frame: the view-projection matrix.
 */
public class SnowWorld {
    public final Matrix4f viewProjection = new Matrix4f();
}
