/*
 * Holds one sphere-against-boxes test. VoxelShape.forAllBoxes calls box() with each box, and box()
 * narrows amount in place to the movement still allowed along axis, or sets it to 1 for an overlap
 * test.
 */
package net.draverix.physics.smoke;

/**
 * Mutable collision state for one smoke axis test. The box callback lets
 * VoxelShape report its boxes without creating AABB objects.
 */
final class SmokeCollisionQuery {
    double x;
    double y;
    double z;
    double radius;
    /**
     * Remaining allowed movement. The caller seeds it with the requested move, and box() can only
     * move it toward 0.
     */
    double amount;
    int axis;
    int blockX;
    int blockY;
    int blockZ;

    void set(double x, double y, double z, double radius, int axis, double amount) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.axis = axis;
        this.amount = amount;
    }

    /**
     * Boxes must overlap the sphere's extent on both other axes by more than 1e-7, so boxes that
     * only touch are skipped.
     */
    void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        minX += blockX;
        minY += blockY;
        minZ += blockZ;
        maxX += blockX;
        maxY += blockY;
        maxZ += blockZ;

        if (axis != 0 && (x + radius <= minX + 1.0e-7 || x - radius >= maxX - 1.0e-7)) {
            return;
        }
        if (axis != 1 && (y + radius <= minY + 1.0e-7 || y - radius >= maxY - 1.0e-7)) {
            return;
        }
        if (axis != 2 && (z + radius <= minZ + 1.0e-7 || z - radius >= maxZ - 1.0e-7)) {
            return;
        }

        if (axis < 0) {
            amount = 1.0;
            return;
        }

        double position = axis == 0 ? x : axis == 1 ? y : z;
        double min = axis == 0 ? minX : axis == 1 ? minY : minZ;
        double max = axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
        // Only boxes entirely ahead on the moving axis clip the move; boxes already overlapping
        // along it are ignored. Example: y = 0.5, radius 0.25, amount 1 and minY = 1 give 0.25 −
        // 1e-6, leaving a small gap.
        if (amount > 0.0 && min >= position + radius - 1.0e-7) {
            amount = Math.min(amount, Math.max(0.0, min - position - radius - 1.0e-6));
        }
        // Mirror case for negative movement, clipping to the box's max face.
        if (amount < 0.0 && max <= position - radius + 1.0e-7) {
            amount = Math.max(amount, Math.min(0.0, max - position + radius + 1.0e-6));
        }
    }
}
