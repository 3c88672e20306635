// Stand-in for Minecraft: a block shape as a list of block-local boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB box : boxes)
            consumer.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /** The box around all boxes; throws on an empty shape. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double minX = 1, minY = 1, minZ = 1, maxX = 0, maxY = 0, maxZ = 0;
        for (AABB box : boxes) {
            minX = Math.min(minX, box.minX); minY = Math.min(minY, box.minY); minZ = Math.min(minZ, box.minZ);
            maxX = Math.max(maxX, box.maxX); maxY = Math.max(maxY, box.maxY); maxZ = Math.max(maxZ, box.maxZ);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The highest end along the axis of the boxes over the point of the other two axes (x and z for Y), or -infinity. */
    public double max(net.minecraft.core.Direction.Axis axis, double first, double second) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            boolean inside = switch (axis) {
                case X -> first >= box.minY && first <= box.maxY && second >= box.minZ && second <= box.maxZ;
                case Y -> first >= box.minX && first <= box.maxX && second >= box.minZ && second <= box.maxZ;
                case Z -> first >= box.minX && first <= box.maxX && second >= box.minY && second <= box.maxY;
            };
            if (inside) max = Math.max(max, switch (axis) {
                case X -> box.maxX;
                case Y -> box.maxY;
                case Z -> box.maxZ;
            });
        }
        return max;
    }
}
