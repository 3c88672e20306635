// Stand-in for Sable: a read-only box with double bounds.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();
    double minY();
    double minZ();
    double maxX();
    double maxY();
    double maxZ();
}
