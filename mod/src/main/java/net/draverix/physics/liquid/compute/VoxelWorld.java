/*
 * Stores the voxel cells a liquid meets, each tagged solid, water sink or liquid sink, in cells of
 * voxelSize measured from origin. place and remove keep a running count of the non-solid (sink)
 * voxels. buildGpuHash flattens the map into an open-addressed int table with linear probing for
 * the kernels, using the same hash function as the kernels.
 */
package net.draverix.physics.liquid.compute;

import java.util.HashMap;
import java.util.Map;

import org.joml.Vector3f;

/** The voxels a liquid collides with or sinks into, in cells of voxelSize from origin. */
final class VoxelWorld {
    record Cell(int x, int y, int z) {
    }

    enum VoxelType {
        SOLID, WATER_SINK, LIQUID_SINK;

        /** The code the kernels use: 1 solid, 2 water sink, 3 liquid sink. */
        int collisionCode() {
            return ordinal() + 1;
        }

        static VoxelType fromCollisionCode(int code) {
            // Out-of-range codes are clamped: 0 becomes SOLID and 7 becomes LIQUID_SINK.
            return values()[Math.max(1, Math.min(3, code)) - 1];
        }
    }

    /** Open-addressed table for the kernels: four ints (x, y, z, code) per slot, code 0 empty. */
    record GpuHash(int[] entries, int capacity) {
    }

    private final float voxelSize;
    private final Vector3f origin;
    private final Map<Cell, VoxelType> voxels = new HashMap<>();
    private int sinkCount;

    VoxelWorld(float voxelSize) {
        this(voxelSize, new Vector3f());
    }

    VoxelWorld(float voxelSize, Vector3f origin) {
        this.voxelSize = voxelSize;
        // The caller's vector is copied, so later changes to it do not move this world.
        this.origin = new Vector3f(origin);
    }

    int blockCount() {
        return voxels.size();
    }

    int sinkCount() {
        return sinkCount;
    }

    float voxelSize() {
        return voxelSize;
    }

    Vector3f origin() {
        return origin;
    }

    VoxelType get(Cell cell) {
        return voxels.get(cell);
    }

    boolean place(Cell cell, VoxelType type) {
        VoxelType previous = voxels.put(cell, type);
        // Placing the type a cell already has returns false and leaves sinkCount unchanged.
        if (previous == type) {
            return false;
        }
        // sinkCount always equals the number of entries that are not SOLID. Changing WATER_SINK to
        // LIQUID_SINK decrements and then increments the count; changing SOLID to WATER_SINK only
        // increments it.
        if (previous != null && previous != VoxelType.SOLID) {
            sinkCount--;
        }
        if (type != VoxelType.SOLID) {
            sinkCount++;
        }
        return true;
    }

    boolean remove(Cell cell) {
        VoxelType previous = voxels.remove(cell);
        if (previous != null && previous != VoxelType.SOLID) {
            sinkCount--;
        }
        return previous != null;
    }

    GpuHash buildGpuHash() {
        // Capacity is a power of two, at least 16 and at least twice the voxel count, so at most
        // half the slots are full and every probe reaches an empty slot. For example, 20 voxels
        // give 16, then 32, then 64.
        int capacity = 16;
        while (capacity < voxels.size() * 2) {
            capacity <<= 1;
        }
        int[] entries = new int[capacity * 4];
        for (Map.Entry<Cell, VoxelType> voxel : voxels.entrySet()) {
            Cell cell = voxel.getKey();
            // Masking with capacity - 1 acts as a modulo because capacity is a power of two, and
            // it turns a negative hash into a valid slot index.
            int slot = hash(cell.x(), cell.y(), cell.z()) & (capacity - 1);
            // A code of 0 marks an empty slot; collisionCode returns 1 to 3, so occupied slots are
            // never 0.
            while (entries[slot * 4 + 3] != 0) {
                slot = (slot + 1) & (capacity - 1);
            }
            entries[slot * 4] = cell.x();
            entries[slot * 4 + 1] = cell.y();
            entries[slot * 4 + 2] = cell.z();
            entries[slot * 4 + 3] = voxel.getValue().collisionCode();
        }
        return new GpuHash(entries, capacity);
    }

    /** The same hash as voxelHash in the kernels' common source. */
    static int hash(int x, int y, int z) {
        // The int products wrap on overflow, and the table relies on this wrapped value.
        return (x * 73856093) ^ (y * 19349663) ^ (z * 83492791);
    }
}
