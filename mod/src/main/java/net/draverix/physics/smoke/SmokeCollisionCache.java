/*
 * Caches per-block collision types and shapes for smoke particles, grouped into 16³ chunk
 * sections. Each lookup goes through section(), which finds or creates a pooled section, and
 * collisionType(), which reads the level once and memoizes the result. query() walks every block
 * the moving sphere can reach and feeds each solid box to SmokeCollisionQuery, which shrinks the
 * allowed move. Once 512 sections exist, the oldest inserted section is evicted. Block changes and
 * column unloads must be reported through invalidate and invalidateColumn so that stale entries
 * are cleared.
 */
package net.draverix.physics.smoke;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bounded chunk-section cache for block collision shapes used by smoke.
 */
final class SmokeCollisionCache {
    /**
     * UNKNOWN is 0, so new and reset byte arrays mean "not yet looked up".
     */
    private static final byte UNKNOWN = 0;
    private static final byte EMPTY = 1;
    private static final byte FULL = 2;
    private static final byte COMPLEX = 3;

    private static final int SECTION_BLOCK_COUNT = 16 * 16 * 16;
    private static final int MAX_SECTIONS = 512;

    private final Long2ObjectOpenHashMap<CollisionSection> sections = new Long2ObjectOpenHashMap<>();
    private final ArrayDeque<CollisionSection> sectionPool = new ArrayDeque<>();
    /**
     * Ring of keys in insertion order; evictionCursor points at the oldest slot once the ring is
     * full.
     */
    private final long[] sectionKeys = new long[MAX_SECTIONS];
    private int sectionKeyCount;
    private int evictionCursor;

    /**
     * A single mutable position, reused by query() and collisionType() to avoid allocating one per
     * block.
     */
    private final BlockPos.MutableBlockPos queryPos = new BlockPos.MutableBlockPos();
    private final CollisionContext collisionContext = CollisionContext.empty();

    /**
     * Treats only a block whose collision shape is empty as passable; full and complex blocks both
     * return false.
     */
    boolean isEmpty(Level level, int blockX, int blockY, int blockZ) {
        CollisionSection section = section(blockX, blockY, blockZ);
        int index = blockIndex(blockX, blockY, blockZ);
        return collisionType(level, section, index, blockX, blockY, blockZ) == EMPTY;
    }

    /**
     * EMPTY blocks leave the particle untouched; only a COMPLEX block has a stored shape to pass
     * on.
     */
    void collideBlock(SmokeParticle particle, Level level, int blockX, int blockY, int blockZ) {
        CollisionSection section = section(blockX, blockY, blockZ);
        int index = blockIndex(blockX, blockY, blockZ);
        byte type = collisionType(level, section, index, blockX, blockY, blockZ);
        if (type == FULL) {
            particle.resolveFullBlock(blockX, blockY, blockZ);
        } else if (type == COMPLEX) {
            particle.resolveCollisionShape(section.shapes[index], blockX, blockY, blockZ);
        }
    }

    // Reused query state; its box method is passed to VoxelShape.forAllBoxes.
    private final SmokeCollisionQuery query = new SmokeCollisionQuery();

    /**
     * Returns how far the sphere may move along axis (0 = x, 1 = y, 2 = z) out of amount, clipped
     * by every box it could reach. With a negative axis it returns 1 on overlap and 0 otherwise.
     */
    double query(Level level, double x, double y, double z, double radius, int axis, double amount) {
        query.set(x, y, z, radius, axis, amount);

        double moveX = axis == 0 ? amount : 0.0;
        double moveY = axis == 1 ? amount : 0.0;
        double moveZ = axis == 2 ? amount : 0.0;

        // Shrinks the range so that a sphere only touching a block face does not scan that block.
        // For x = 0.5 and radius 0.5, startX = floor(1e-7) = 0 and endX = floor(1 − 1e-7) = 0, so
        // only one block is scanned.
        final double e = 1e-7;
        int startX = (int) Math.floor(x - radius + Math.min(0.0, moveX) + e);
        int startY = (int) Math.floor(y - radius + Math.min(0.0, moveY) + e);
        int startZ = (int) Math.floor(z - radius + Math.min(0.0, moveZ) + e);
        int endX = (int) Math.floor(x + radius + Math.max(0.0, moveX) - e);
        int endY = (int) Math.floor(y + radius + Math.max(0.0, moveY) - e);
        int endZ = (int) Math.floor(z + radius + Math.max(0.0, moveZ) - e);

        // Unloaded chunks count as solid; a negative axis is a pure overlap test that returns 1 on the first hit.
        for (int by = startY; by <= endY; by++) {
            for (int bz = startZ; bz <= endZ; bz++) {
                for (int bx = startX; bx <= endX; bx++) {
                    // The block origin must be set before any box call, because box() adds it to
                    // the shape's local coordinates.
                    query.blockX = bx;
                    query.blockY = by;
                    query.blockZ = bz;
                    queryPos.set(bx, by, bz);
                    if (!level.hasChunkAt(queryPos)) {
                        query.box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
                    } else {
                        CollisionSection section = section(bx, by, bz);
                        int index = blockIndex(bx, by, bz);
                        byte type = collisionType(level, section, index, bx, by, bz);
                        if (type == FULL) {
                            query.box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
                        } else if (type == COMPLEX) {
                            section.shapes[index].forAllBoxes(query::box);
                        }
                    }
                    if (axis < 0 && query.amount != 0.0) return 1.0;
                }
            }
        }
        return query.amount;
    }

    /**
     * Clears the changed block and its 26 neighbours, but only in sections already cached; it does
     * not create sections.
     */
    void invalidate(BlockPos changedPos) {
        int cx = changedPos.getX();
        int cy = changedPos.getY();
        int cz = changedPos.getZ();
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int y = cy - 1; y <= cy + 1; y++) {
                for (int z = cz - 1; z <= cz + 1; z++) {
                    CollisionSection section = sections.get(sectionKey(x, y, z));
                    if (section == null) continue;
                    int index = blockIndex(x, y, z);
                    section.types[index] = UNKNOWN;
                    if (section.shapes != null) section.shapes[index] = null;
                }
            }
        }
    }

    /**
     * Drops every cached section with this section X and Z at any height, returning it to the
     * pool. Its key stays in sectionKeys, and the null check on eviction tolerates that.
     */
    void invalidateColumn(int sectionX, int sectionZ) {
        Iterator<CollisionSection> iterator = sections.values().iterator();
        while (iterator.hasNext()) {
            CollisionSection section = iterator.next();
            if (section.sectionX != sectionX || section.sectionZ != sectionZ) continue;
            iterator.remove();
            section.reset();
            sectionPool.addLast(section);
        }
    }

    /**
     * Ring bookkeeping restarts from slot 0 after all sections are pooled.
     */
    void clear() {
        for (CollisionSection section : sections.values()) {
            section.reset();
            sectionPool.addLast(section);
        }
        sections.clear();
        sectionKeyCount = 0;
        evictionCursor = 0;
    }

    /**
     * Calls the level at most once per block until the block is reset; only COMPLEX blocks keep
     * their VoxelShape, in a lazily allocated array.
     */
    private byte collisionType(Level level, CollisionSection section, int index, int blockX, int blockY, int blockZ) {
        byte type = section.types[index];
        if (type != UNKNOWN) return type;

        queryPos.set(blockX, blockY, blockZ);
        BlockState state = level.getBlockState(queryPos);
        VoxelShape shape = state.getCollisionShape(level, queryPos, collisionContext);
        if (shape.isEmpty()) {
            type = EMPTY;
        } else if (Block.isShapeFullBlock(shape)) {
            type = FULL;
        } else {
            type = COMPLEX;
            if (section.shapes == null) section.shapes = new VoxelShape[SECTION_BLOCK_COUNT];
            section.shapes[index] = shape;
        }
        section.types[index] = type;
        return type;
    }

    /**
     * Reuses pooled sections before allocating new ones. Example: after 512 distinct sections, the
     * 513th overwrites slot 0 and evicts the first-inserted section, whether or not it was used
     * recently.
     */
    private CollisionSection section(int blockX, int blockY, int blockZ) {
        long key = sectionKey(blockX, blockY, blockZ);
        CollisionSection section = sections.get(key);
        if (section != null) return section;

        section = sectionPool.pollLast();
        if (section == null) section = new CollisionSection();
        section.init(blockX >> 4, blockY >> 4, blockZ >> 4);

        if (sectionKeyCount < MAX_SECTIONS) {
            sectionKeys[sectionKeyCount++] = key;
        } else {
            long evictedKey = sectionKeys[evictionCursor];
            CollisionSection evicted = sections.remove(evictedKey);
            if (evicted != null) {
                evicted.reset();
                sectionPool.addLast(evicted);
            }
            sectionKeys[evictionCursor] = key;
            evictionCursor = (evictionCursor + 1) % MAX_SECTIONS;
        }

        sections.put(key, section);
        return section;
    }

    private static long sectionKey(int blockX, int blockY, int blockZ) {
        // Shifting by 4 floors negative coordinates correctly; block −1 falls in section −1.
        return SectionPos.asLong(blockX >> 4, blockY >> 4, blockZ >> 4);
    }

    /**
     * Packs x into bits 0–3, z into bits 4–7 and y into bits 8–11. Block (17, −1, 3) gives 1 | 48
     * | 3840 = 3889.
     */
    private static int blockIndex(int blockX, int blockY, int blockZ) {
        return (blockX & 15)
                | ((blockZ & 15) << 4)
                | ((blockY & 15) << 8);
    }

    /**
     * types is always allocated; shapes appears only when a complex shape is first seen. The
     * section coordinates are read by invalidateColumn.
     */
    private static final class CollisionSection {
        private final byte[] types = new byte[SECTION_BLOCK_COUNT];
        private VoxelShape[] shapes;
        private int sectionX;
        private int sectionY;
        private int sectionZ;

        private void init(int sectionX, int sectionY, int sectionZ) {
            this.sectionX = sectionX;
            this.sectionY = sectionY;
            this.sectionZ = sectionZ;
        }

        /**
         * Keeps both arrays so the section can be reused from the pool without reallocating.
         */
        private void reset() {
            Arrays.fill(types, UNKNOWN);
            if (shapes != null) Arrays.fill(shapes, null);
        }
    }
}
