/*
 * Caches how each block collides, so smoke particles can query blocks repeatedly without reading
 * the level every time. Blocks are grouped into cached 16×16×16 sections found by packed section
 * coordinates. Each block is classified on first query as empty, a full cube or a complex shape,
 * and complex shapes are stored beside the type. Sections are recycled through a pool, and a fixed
 * ring of keys evicts the oldest section once 512 are tracked. Block changes reset a 3×3×3
 * neighbourhood, column unloads drop sections, and all queries share one mutable query position.
 */
package net.draverix.physics.smoke;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3726;
import net.minecraft.class_4076;

final class SmokeCollisionCache {
    /**
     * UNKNOWN is zero, so a new or reset type array holds only unclassified entries.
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
     * Keys are kept in insertion order; once the ring is full, evictionCursor marks the oldest
     * slot.
     */
    private final long[] sectionKeys = new long[MAX_SECTIONS];
    private final class_2338.class_2339 queryPos = new class_2338.class_2339();
    private final class_3726 collisionContext = class_3726.method_16194();
    private int sectionKeyCount;
    private int evictionCursor;

    boolean isEmpty(class_1937 level, int x, int y, int z) {
        CollisionSection section = section(x, y, z);
        int index = blockIndex(x, y, z);
        return collisionType(level, section, index, x, y, z) == EMPTY;
    }

    /**
     * EMPTY blocks need no response, so only the FULL and COMPLEX cases reach the particle.
     */
    void collideBlock(SmokeParticle particle, class_1937 level, int x, int y, int z) {
        CollisionSection section = section(x, y, z);
        int index = blockIndex(x, y, z);
        byte collisionType = collisionType(level, section, index, x, y, z);

        if (collisionType == FULL) {
            particle.resolveFullBlock(x, y, z);
        } else if (collisionType == COMPLEX) {
            particle.resolveCollisionShape(section.shapes[index], x, y, z);
        }
    }

    void invalidate(class_2338 blockPos) {
        int x = blockPos.method_10263();
        int y = blockPos.method_10264();
        int z = blockPos.method_10260();

        // Clears the changed block and its 26 neighbours, which can lie in up to eight sections;
        // uncached sections are skipped rather than created.
        for (int blockX = x - 1; blockX <= x + 1; ++blockX) {
            for (int blockY = y - 1; blockY <= y + 1; ++blockY) {
                for (int blockZ = z - 1; blockZ <= z + 1; ++blockZ) {
                    CollisionSection section = sections.get(sectionKey(blockX, blockY, blockZ));
                    if (section == null) {
                        continue;
                    }

                    int index = blockIndex(blockX, blockY, blockZ);
                    section.types[index] = UNKNOWN;
                    if (section.shapes != null) {
                        section.shapes[index] = null;
                    }
                }
            }
        }
    }

    /**
     * Removed sections leave their keys in the ring, so a later eviction of such a key finds no
     * section, and the null check in section() covers that case.
     */
    void invalidateColumn(int sectionX, int sectionZ) {
        Iterator<CollisionSection> iterator = sections.values().iterator();
        while (iterator.hasNext()) {
            CollisionSection section = iterator.next();
            if (section.sectionX != sectionX || section.sectionZ != sectionZ) {
                continue;
            }

            iterator.remove();
            section.reset();
            sectionPool.addLast(section);
        }
    }

    void clear() {
        Iterator<CollisionSection> iterator = sections.values().iterator();
        while (iterator.hasNext()) {
            CollisionSection section = iterator.next();
            section.reset();
            sectionPool.addLast(section);
        }
        sections.clear();
        // With the ring emptied, the next section fills slot 0 again, and eviction restarts only
        // after 512 new sections.
        sectionKeyCount = 0;
        evictionCursor = 0;
    }

    @SuppressWarnings("deprecation")
    private byte collisionType(class_1937 level, CollisionSection section, int index, int x, int y, int z) {
        // A cached type skips the level lookup, so a result is only recomputed after invalidate,
        // invalidateColumn or clear resets it.
        byte type = section.types[index];
        if (type != UNKNOWN) {
            return type;
        }

        queryPos.method_10103(x, y, z);
        class_2680 state = level.method_8320(queryPos);
        class_265 shape = state.method_26194(level, queryPos, collisionContext);
        if (shape.method_1110()) {
            type = EMPTY;
        } else if (class_2248.method_9614(shape)) {
            type = FULL;
        } else {
            type = COMPLEX;
            // The shape array is only allocated when a section first holds a complex block, so
            // sections that are wholly empty or full stay small.
            if (section.shapes == null) {
                section.shapes = new class_265[SECTION_BLOCK_COUNT];
            }
            section.shapes[index] = shape;
        }

        section.types[index] = type;
        return type;
    }

    private CollisionSection section(int x, int y, int z) {
        long key = sectionKey(x, y, z);
        CollisionSection section = sections.get(key);
        if (section != null) {
            return section;
        }

        section = sectionPool.pollLast();
        if (section == null) {
            section = new CollisionSection();
        }
        // Arithmetic shift floors toward negative infinity, so x = -1 gives section -1, not 0.
        section.init(x >> 4, y >> 4, z >> 4);

        // Once the key ring is full, the oldest tracked section is evicted and recycled.
        if (sectionKeyCount < MAX_SECTIONS) {
            sectionKeys[sectionKeyCount++] = key;
        } else {
            // When all 512 slots are filled, the 513th new section replaces the key in slot 0,
            // recycles that section and moves the cursor to 1.
            long evictedKey = sectionKeys[evictionCursor];
            CollisionSection evictedSection = sections.remove(evictedKey);
            if (evictedSection != null) {
                evictedSection.reset();
                sectionPool.addLast(evictedSection);
            }
            sectionKeys[evictionCursor] = key;
            evictionCursor = (evictionCursor + 1) % MAX_SECTIONS;
        }

        sections.put(key, section);
        return section;
    }

    private static long sectionKey(int x, int y, int z) {
        return class_4076.method_18685(x >> 4, y >> 4, z >> 4);
    }

    private static int blockIndex(int x, int y, int z) {
        // The local x sits in the low four bits, z in the middle four and y in the high four. For
        // x=17, y=-1, z=3 that is 1 | 48 | 3840 = 3889, always in 0..4095.
        return (x & 15) | ((z & 15) << 4) | ((y & 15) << 8);
    }

    private static final class CollisionSection {
        private final byte[] types = new byte[SECTION_BLOCK_COUNT];
        /**
         * Stays null until a complex block is classified; entries are only read when the type is
         * COMPLEX.
         */
        private class_265[] shapes;
        private int sectionX;
        private int sectionY;
        private int sectionZ;

        private void init(int sectionX, int sectionY, int sectionZ) {
            this.sectionX = sectionX;
            this.sectionY = sectionY;
            this.sectionZ = sectionZ;
        }

        /**
         * Keeps both arrays for reuse from the pool, and the coordinates are overwritten by the
         * next init.
         */
        private void reset() {
            Arrays.fill(types, UNKNOWN);
            if (shapes != null) {
                Arrays.fill(shapes, null);
            }
        }
    }
}
