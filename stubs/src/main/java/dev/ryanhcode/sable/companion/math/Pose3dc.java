// Stand-in for Sable: a read-only pose (position, orientation, scale) of a sub-level.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc scale();

    /** Local to global: scaled, rotated, then moved by the position. */
    default Vector3d transformPosition(Vector3dc local, Vector3d dest) {
        return orientation().transform(dest.set(local).mul(scale())).add(position());
    }

    default Vector3d transformPosition(Vector3d point) {
        return transformPosition(point, point);
    }

    /** Rotation only. */
    default Vector3d transformNormal(Vector3d normal) {
        return orientation().transform(normal);
    }
}
