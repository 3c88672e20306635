// Stand-in for Minecraft: the shape factory (empty, full block, boxes).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) boxes.addAll(other.toAabbs());
        return new VoxelShape(boxes);
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }

    private static final int GRID = 16;

    /** The shape's cells at 1/16 block. */
    private static boolean[] cells(VoxelShape shape) {
        boolean[] cells = new boolean[GRID * GRID * GRID];
        for (AABB box : shape.toAabbs())
            for (int x = 0; x < GRID; x++)
                for (int y = 0; y < GRID; y++)
                    for (int z = 0; z < GRID; z++) {
                        double cx = (x + 0.5) / GRID, cy = (y + 0.5) / GRID, cz = (z + 0.5) / GRID;
                        if (cx > box.minX && cx < box.maxX && cy > box.minY && cy < box.maxY && cz > box.minZ && cz < box.maxZ)
                            cells[(x * GRID + y) * GRID + z] = true;
                    }
        return cells;
    }

    /** The two shapes combined cell by cell (at 1/16 block). */
    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        // Sampling cell centres at 1/16 drops finer detail and any part outside the block, and an
        // op that is true for two empty inputs doesn't throw, unlike Minecraft's exact join, which
        // throws there.
        boolean[] a = cells(first), b = cells(second);
        List<AABB> boxes = new ArrayList<>();
        for (int i = 0; i < a.length; i++) {
            if (!op.apply(a[i], b[i])) continue;
            int x = i / (GRID * GRID), y = i / GRID % GRID, z = i % GRID;
            boxes.add(new AABB((double) x / GRID, (double) y / GRID, (double) z / GRID, (x + 1.0) / GRID, (y + 1.0) / GRID, (z + 1.0) / GRID));
        }
        return new VoxelShape(boxes);
    }

    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        boolean[] a = cells(first), b = cells(second);
        for (int i = 0; i < a.length; i++)
            if (op.apply(a[i], b[i])) return true;
        return false;
    }

    /** Whether the second shape covers all of the first. */
    public static boolean blockOccludes(VoxelShape first, VoxelShape second, net.minecraft.core.Direction face) {
        // The face argument is ignored here, unlike Minecraft, which takes the face into account.
        return !joinIsNotEmpty(first, second, BooleanOp.ONLY_FIRST);
    }
}
