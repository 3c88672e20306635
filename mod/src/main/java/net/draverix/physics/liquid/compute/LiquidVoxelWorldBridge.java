/*
 * Maintains a voxel collision cache of the level around liquid source blocks and exposes it to the
 * liquid simulation as a VoxelWorld plus a list of partial-block boxes. Callers add and remove
 * sources. A rebuild queues 4x4x4 tiles around every source, sorted nearest first, and each
 * refreshIfNeeded call scans up to 512 of them. Boundary water, solid and magma cells become
 * voxels, and non-full collision shapes become boxes. Block changes arrive through invalidate,
 * which rescans a cell and its six neighbours, and the scan range grows with active simulation
 * time through updateDynamicRange, which adds only tiles outside the old range.
 */
package net.draverix.physics.liquid.compute;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draverix.physics.PhysicsWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;
import org.joml.Vector3f;

final class LiquidVoxelWorldBridge {
    /**
     * Edge length in blocks of the cubic tiles a rebuild queues; each tile holds up to 4*4*4 = 64
     * cells.
     */
    private static final int TILE_SIZE = 4;
    /**
     * Most tiles scanned per refreshIfNeeded call, which spreads a rebuild over several calls.
     */
    private static final int TILES_PER_UPDATE = 512;
    /**
     * Cap on the start delay that invalidate applies when a rebuild is already requested.
     */
    private static final int REFRESH_QUIET_STEPS = 2;
    /**
     * Count of refreshIfNeeded calls after which a requested rebuild starts even if its delay has
     * not run out; request paths that want no wait preset dirtySteps to this value.
     */
    private static final int MAX_DIRTY_STEPS = 8;
    /**
     * Calls between upload signals while a scan streams changes in.
     */
    private static final int STREAM_UPLOAD_INTERVAL = 2;
    /**
     * Horizontal scan range starts at 24 blocks and grows in steps of 8 up to 64; the vertical
     * range follows it but is capped at 32 throughout.
     */
    private static final int MIN_COLLISION_RANGE = 24;
    private static final int MAX_COLLISION_RANGE = 64;
    private static final int COLLISION_RANGE_STEP = 8;
    /**
     * Blocks of range added per second of active simulation in updateDynamicRange.
     */
    private static final double CACHE_RANGE_SPEED = 24.0D;
    /**
     * The six face offsets, used both for rescanning around a changed block and for the boundary
     * tests.
     */
    private static final int[][] NEIGHBOURS = {
            {-1, 0, 0}, {1, 0, 0},
            {0, -1, 0}, {0, 1, 0},
            {0, 0, -1}, {0, 0, 1}
    };

    private final PhysicsWorld physics;
    /**
     * Replaced by a fresh instance on every non-incremental rebuild, so a reference taken from
     * voxelWorld() can go stale after a refresh.
     */
    private VoxelWorld voxelWorld = new VoxelWorld(1.0f);
    /**
     * Immutable flat snapshot of partialBoxesByCell, rebuilt whenever the per-cell boxes change.
     */
    private List<AxisAlignedBox> partialBlockBoxes = List.of();
    /**
     * Tiles waiting to be scanned, nearest to a source first; the running scan ends when this
     * empties.
     */
    private final ArrayDeque<CollisionTile> pendingTiles = new ArrayDeque<>();
    /**
     * Partial-block boxes per cell, keyed by the cell's world BlockPos.asLong, so a rescan can
     * drop that cell's old boxes and keep partialBoxCount exact.
     */
    private final Map<Long, List<AxisAlignedBox>> partialBoxesByCell = new HashMap<>();
    /**
     * Active sources; together with the two sets below they decide which cells count as inside the
     * cache.
     */
    private final Set<BlockPos> sourcePositions = new HashSet<>();
    /**
     * Sources whose ranges were queued by a rebuild; an incremental rebuild scans around these
     * too, and tileInsideRange uses them to skip tiles the old range already covered.
     */
    private final Set<BlockPos> cachedSourcePositions = new HashSet<>();
    /**
     * Removed sources whose area still counts as inside the cache, so invalidate keeps rescanning
     * there until a full rebuild or clearRetainedSources drops them.
     */
    private final Set<BlockPos> retainedSourcePositions = new HashSet<>();
    private BlockPos anchor = BlockPos.ZERO;
    /**
     * True once a source has been added since the last clearSources; it gates localOriginChanged
     * and noteSource.
     */
    private boolean anchorInitialized;
    private boolean rebuildRequested = true;
    private boolean rebuildRunning;
    private boolean voxelUploadPending;
    /**
     * refreshDelay counts down calls before a requested rebuild starts, dirtySteps counts calls
     * since the request, and uploadDelay counts calls since the last upload signal.
     */
    private int refreshDelay;
    private int dirtySteps;
    private int uploadDelay;
    /**
     * Total boxes in partialBoxesByCell, checked against the 16384 budget in rescanCell.
     */
    private int partialBoxCount;
    /**
     * Physics offset floored to whole blocks; subtracting it turns world block coordinates into
     * VoxelWorld cells.
     */
    private int cacheOffsetX;
    private int cacheOffsetY;
    private int cacheOffsetZ;
    /**
     * Exact offset the cache was built with, compared by localOriginChanged.
     */
    private double cachePhysicsOffsetX;
    private double cachePhysicsOffsetY;
    private double cachePhysicsOffsetZ;
    /**
     * Floored offset minus exact offset, in (-1, 0]. It serves as the VoxelWorld origin and as the
     * shift applied to partial boxes; an offset of 10.25 gives -0.25, and -3.5 gives -0.5.
     */
    private float voxelOriginX;
    private float voxelOriginY;
    private float voxelOriginZ;
    /**
     * targetCollisionRange is the range new scans use; cachedCollisionRange is the range a
     * finished scan covered, 0 when nothing is cached.
     */
    private int targetCollisionRange = MIN_COLLISION_RANGE;
    private int cachedCollisionRange;
    /**
     * Capped at 1.6667 s, where the range growth reaches its maximum of 64.
     */
    private double activeSimulationSeconds;
    private boolean collisionCacheReady;
    /**
     * Set by source refreshes and range expansions so the next beginRebuild keeps the cache and
     * queues only new tiles.
     */
    private boolean preserveCacheOnRebuild;

    LiquidVoxelWorldBridge(PhysicsWorld physics) {
        this.physics = physics;
    }

    /**
     * Registers an active source. The first source since a clear starts a full rebuild with the
     * range reset to 24. Later sources are scanned into a ready cache incrementally, or they
     * restart a running scan so it includes them. If a rebuild is only requested, nothing more is
     * needed because beginRebuild reads sourcePositions.
     */
    void addSource(BlockPos position) {
        if (position == null) {
            return;
        }
        BlockPos immutable = position.immutable();
        // A position that is already active returns here; set membership compares coordinates.
        if (!sourcePositions.add(immutable)) {
            return;
        }
        // An active source no longer needs to be retained.
        retainedSourcePositions.remove(immutable);
        if (!anchorInitialized) {
            anchor = immutable;
            anchorInitialized = true;
            targetCollisionRange = MIN_COLLISION_RANGE;
            cachedCollisionRange = 0;
            activeSimulationSeconds = 0.0;
            requestRebuild(0);
        } else if (collisionCacheReady) {
            // Scan the cells around the new source right away.
            seedSourceCore(immutable);
            requestSourceRefresh();
        } else if (rebuildRunning) {
            // A running full scan queued tiles only for the old sources, so it is restarted from
            // scratch.
            requestRebuild(0);
        }
    }

    /**
     * Moves an active source to the retained set so its cells still count as inside the cache.
     * While a scan runs, queued tiles that no longer touch any active or cached source's range are
     * dropped, and an emptied queue ends the scan as ready.
     */
    void removeSource(BlockPos position) {
        if (position == null) {
            return;
        }
        BlockPos immutable = position.immutable();
        if (sourcePositions.remove(immutable)) {
            cachedSourcePositions.remove(immutable);
            retainedSourcePositions.add(immutable);
            if (rebuildRunning) {
                int removeRange = collisionRange();
                pendingTiles.removeIf(tile -> !tileIntersectsSourceRange(tile, removeRange));
                if (pendingTiles.isEmpty()) {
                    rebuildRunning = false;
                    collisionCacheReady = true;
                }
            }
        }
    }

    /**
     * Resets every source set and rebuild flag; readyForSimulation then reports false until a new
     * first source starts a rebuild.
     */
    void clearSources() {
        sourcePositions.clear();
        cachedSourcePositions.clear();
        retainedSourcePositions.clear();
        anchor = BlockPos.ZERO;
        anchorInitialized = false;
        rebuildRequested = false;
        rebuildRunning = false;
        pendingTiles.clear();
        voxelUploadPending = false;
        collisionCacheReady = false;
        preserveCacheOnRebuild = false;
        targetCollisionRange = MIN_COLLISION_RANGE;
        cachedCollisionRange = 0;
        activeSimulationSeconds = 0.0;
    }

    void clearRetainedSources() {
        retainedSourcePositions.clear();
    }

    void noteSource(BlockPos position) {
        // Only registers a source while no anchor exists yet.
        if (!anchorInitialized) {
            addSource(position);
        }
    }

    /**
     * Grows the scan range while the liquid has an active surface, and only while a finished cache
     * is idle. Example: after 0.5 s, adaptive = floor(0.5 * 24) = 12 and desired = 36, which
     * rounds up to the next multiple of 8 as 40. That queues an expansion if the target was 24 or
     * 32.
     */
    void updateDynamicRange(float dt, boolean hasActiveSurface) {
        if (!hasActiveSurface || !anchorInitialized || !collisionCacheReady
                || rebuildRequested || rebuildRunning || dt <= 0.0f || !Float.isFinite(dt)) {
            return;
        }

        // The cap gives adaptive = floor(1.6667 * 24) = 40, so desired reaches exactly 24 + 40 =
        // 64.
        activeSimulationSeconds = Math.min(
                1.6666666666666667D,
                activeSimulationSeconds + dt
        );

        int adaptive = (int) Math.floor(
                activeSimulationSeconds * CACHE_RANGE_SPEED
        );
        int desired = Math.min(MAX_COLLISION_RANGE, MIN_COLLISION_RANGE + adaptive);
        desired = ((desired + COLLISION_RANGE_STEP - 1) / COLLISION_RANGE_STEP)
                * COLLISION_RANGE_STEP;
        desired = Math.min(MAX_COLLISION_RANGE, desired);

        // The range only grows; a smaller desired value never shrinks the cache.
        if (desired <= targetCollisionRange) {
            return;
        }
        targetCollisionRange = desired;
        requestRangeExpansion();
    }

    /**
     * Rescans a changed block and its six neighbours, because a neighbour's boundary status
     * depends on this block. The margin of 1 lets a change just outside the range update the edge
     * cells inside it.
     */
    void invalidate(BlockPos position) {
        if (position == null || !insideCache(position, 1)) {
            return;
        }
        // A pending rebuild rescans everything anyway, so only its start is pulled to within
        // REFRESH_QUIET_STEPS calls.
        if (rebuildRequested) {
            refreshDelay = Math.min(refreshDelay, REFRESH_QUIET_STEPS);
            return;
        }
        boolean changed = rescanCell(position.getX(), position.getY(), position.getZ());
        for (int[] neighbour : NEIGHBOURS) {
            changed |= rescanCell(
                    position.getX() + neighbour[0],
                    position.getY() + neighbour[1],
                    position.getZ() + neighbour[2]
            );
        }
        if (changed) {
            rebuildPartialBoxSnapshot();
            voxelUploadPending = true;
            // Zero means the upload is signalled on the second refreshIfNeeded call, which batches
            // changes that arrive close together.
            uploadDelay = 0;
        }
    }

    void forceRefresh() {
        requestRebuild(0);
    }

    /**
     * Advances the cache by one step and returns true when the caller should upload voxelWorld and
     * partialBlockBoxes. A moved physics offset forces a full rebuild, because cell coordinates
     * and box positions are built against the offset.
     */
    boolean refreshIfNeeded() {
        if (localOriginChanged()) {
            requestRebuild(0);
        }
        if (rebuildRequested) {
            dirtySteps++;
            // Post-decrement: with refreshDelay 2, the calls see 2, then 1, then 0, and the
            // rebuild starts on the third call; a request with delay 0 starts on the first call.
            if (refreshDelay-- <= 0 || dirtySteps >= MAX_DIRTY_STEPS) {
                beginRebuild();
            }
        }

        boolean cacheFinishedThisUpdate = false;
        if (rebuildRunning) {
            boolean changed = false;
            // inspected is fixed before the loop, and the empty check also covers scanTile
            // clearing the queue at the voxel cap.
            int inspected = Math.min(TILES_PER_UPDATE, pendingTiles.size());
            for (int index = 0; index < inspected && !pendingTiles.isEmpty(); index++) {
                changed |= scanTile(pendingTiles.removeFirst());
            }
            if (changed) {
                rebuildPartialBoxSnapshot();
                voxelUploadPending = true;
            }
            if (pendingTiles.isEmpty()) {
                rebuildRunning = false;
                // Records what this scan covered; it becomes the old range for the next
                // incremental rebuild.
                cachedCollisionRange = targetCollisionRange;
                collisionCacheReady = true;
                cacheFinishedThisUpdate = true;
                if (!cachedSourcePositions.containsAll(sourcePositions)) {
                    // A source added while this scan ran gets its range scanned now.
                    requestSourceRefresh();
                }
            }
        }

        if (!voxelUploadPending) {
            return false;
        }
        uploadDelay++;
        // A finished scan signals an upload at once; otherwise changes stream out every second
        // call.
        if (cacheFinishedThisUpdate || uploadDelay >= STREAM_UPLOAD_INTERVAL) {
            voxelUploadPending = false;
            uploadDelay = 0;
            return true;
        }
        return false;
    }

    boolean readyForSimulation() {
        return collisionCacheReady;
    }

    VoxelWorld voxelWorld() {
        return voxelWorld;
    }

    List<AxisAlignedBox> partialBlockBoxes() {
        return partialBlockBoxes;
    }

    /**
     * Tests whether a physics-local point, widened by a radius, lies in the box around any active,
     * cached or retained source; each source is converted by subtracting the physics offset.
     * Example: with range 24, radius 0.5, source x 100 and offset x 90, x passes for local x in
     * [-14.5, 34.5].
     */
    boolean containsLocalPoint(Vector3f position, float radius) {
        Vector3d offset = physics.getOffset();
        float horizontal = collisionRange() + Math.max(0.0f, radius);
        float vertical = Math.min(collisionRange(), 32) + Math.max(0.0f, radius);
        for (BlockPos source : sourcePositions) {
            if (Math.abs(position.x - ((float) source.getX() - (float) offset.x)) <= horizontal
                    && Math.abs(position.y - ((float) source.getY() - (float) offset.y)) <= vertical
                    && Math.abs(position.z - ((float) source.getZ() - (float) offset.z)) <= horizontal) {
                return true;
            }
        }
        // Cached sources that are no longer active still count until the
        // cache is reset.
        for (BlockPos source : cachedSourcePositions) {
            if (!sourcePositions.contains(source)
                    && Math.abs(position.x - ((float) source.getX() - (float) offset.x)) <= horizontal
                    && Math.abs(position.y - ((float) source.getY() - (float) offset.y)) <= vertical
                    && Math.abs(position.z - ((float) source.getZ() - (float) offset.z)) <= horizontal) {
                return true;
            }
        }
        for (BlockPos source : retainedSourcePositions) {
            if (Math.abs(position.x - ((float) source.getX() - (float) offset.x)) <= horizontal
                    && Math.abs(position.y - ((float) source.getY() - (float) offset.y)) <= vertical
                    && Math.abs(position.z - ((float) source.getZ() - (float) offset.z)) <= horizontal) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an unmodifiable snapshot in set iteration order.
     */
    List<BlockPos> activeSources() {
        return List.copyOf(sourcePositions);
    }

    /**
     * Discards any queued or running scan and the ready state, and leaves preserve unset so
     * beginRebuild rebuilds from scratch. A delay of 0 presets dirtySteps to MAX_DIRTY_STEPS so
     * refreshIfNeeded starts at once.
     */
    private void requestRebuild(int delay) {
        rebuildRequested = true;
        rebuildRunning = false;
        pendingTiles.clear();
        preserveCacheOnRebuild = false;
        collisionCacheReady = false;
        refreshDelay = delay;
        dirtySteps = delay == 0 ? MAX_DIRTY_STEPS : 0;
    }

    /**
     * Keeps the existing cache ready and queues a rebuild that adds only tiles outside the old
     * range; it is ignored while a rebuild is already pending or running.
     */
    private void requestRangeExpansion() {
        if (rebuildRequested || rebuildRunning) {
            return;
        }
        rebuildRequested = true;
        pendingTiles.clear();
        preserveCacheOnRebuild = true;
        refreshDelay = 0;
        dirtySteps = MAX_DIRTY_STEPS;
    }

    /**
     * Ignored while a rebuild is pending or running; refreshIfNeeded checks for unscanned sources
     * again when a scan ends.
     */
    private void requestSourceRefresh() {
        if (rebuildRequested || rebuildRunning) {
            return;
        }
        rebuildRequested = true;
        pendingTiles.clear();
        // Keep the existing cache; only tiles outside it are queued.
        preserveCacheOnRebuild = true;
        refreshDelay = 0;
        dirtySteps = MAX_DIRTY_STEPS;
    }

    /**
     * Rescans the 5x5x5 block around a source at once and sets uploadDelay so the next
     * refreshIfNeeded signals an upload.
     */
    private void seedSourceCore(BlockPos source) {
        for (int y = source.getY() - 2; y <= source.getY() + 2; y++) {
            for (int z = source.getZ() - 2; z <= source.getZ() + 2; z++) {
                for (int x = source.getX() - 2; x <= source.getX() + 2; x++) {
                    rescanCell(x, y, z);
                }
            }
        }
        rebuildPartialBoxSnapshot();
        voxelUploadPending = true;
        uploadDelay = STREAM_UPLOAD_INTERVAL;
    }

    /**
     * Starts a rebuild. It either resets fully around the current physics offset, or runs an
     * incremental pass when preserve is set and a cache exists at the same offset. It then queues
     * every tile that touches a source's range, sorted by distance.
     */
    private void beginRebuild() {
        Vector3d newOffset = physics.getOffset();
        boolean incremental = preserveCacheOnRebuild
                && cachedCollisionRange > 0
                && !localOriginChanged();
        preserveCacheOnRebuild = false;
        int oldRange = cachedCollisionRange;

        if (!incremental) {
            // Reset the cache around the current physics offset.
            cacheOffsetX = (int) Math.floor(newOffset.x);
            cacheOffsetY = (int) Math.floor(newOffset.y);
            cacheOffsetZ = (int) Math.floor(newOffset.z);
            cachePhysicsOffsetX = newOffset.x;
            cachePhysicsOffsetY = newOffset.y;
            cachePhysicsOffsetZ = newOffset.z;
            voxelOriginX = (float) cacheOffsetX - (float) newOffset.x;
            voxelOriginY = (float) cacheOffsetY - (float) newOffset.y;
            voxelOriginZ = (float) cacheOffsetZ - (float) newOffset.z;
            voxelWorld = new VoxelWorld(1.0f, new Vector3f(voxelOriginX, voxelOriginY, voxelOriginZ));
            partialBoxesByCell.clear();
            partialBlockBoxes = List.of();
            partialBoxCount = 0;
            cachedCollisionRange = 0;
            collisionCacheReady = false;
            cachedSourcePositions.clear();
            retainedSourcePositions.clear();
        }

        // An incremental pass also scans around cached sources, since the range grew for them too.
        Set<BlockPos> sourcesForScan = new HashSet<>(sourcePositions);
        if (incremental) {
            sourcesForScan.addAll(cachedSourcePositions);
        }
        pendingTiles.clear();
        if (!incremental) {
            // Scan the cells around each source first so they are ready before
            // the distance-ordered tile scan reaches them.
            for (BlockPos source : sourcesForScan) {
                for (int y = source.getY() - 2; y <= source.getY() + 2; y++) {
                    for (int z = source.getZ() - 2; z <= source.getZ() + 2; z++) {
                        for (int x = source.getX() - 2; x <= source.getX() + 2; x++) {
                            rescanCell(x, y, z);
                        }
                    }
                }
            }
            rebuildPartialBoxSnapshot();
        }
        // Tile bounds example: source x -3 with range 24 gives floorDiv(-27, 4) = -7 up to
        // floorDiv(21, 4) = 5; floorDiv rounds toward negative infinity, so tile -7 covers
        // -28..-25.
        int range = collisionRange();
        int verticalRange = Math.min(range, 32);
        List<CollisionTile> tiles = new ArrayList<>();
        Set<Long> uniqueTiles = new HashSet<>();
        for (BlockPos source : sourcesForScan) {
            // The vertical span is clamped to the level's height limits before it is converted to
            // tile rows.
            int minY = Math.max(physics.getLevel().getMinY(), source.getY() - verticalRange);
            int maxY = Math.min(physics.getLevel().getMaxY(), source.getY() + verticalRange);
            int minTileX = Math.floorDiv(source.getX() - range, TILE_SIZE);
            int maxTileX = Math.floorDiv(source.getX() + range, TILE_SIZE);
            int minTileY = Math.floorDiv(minY, TILE_SIZE);
            int maxTileY = Math.floorDiv(maxY, TILE_SIZE);
            int minTileZ = Math.floorDiv(source.getZ() - range, TILE_SIZE);
            int maxTileZ = Math.floorDiv(source.getZ() + range, TILE_SIZE);

            for (int tileY = minTileY; tileY <= maxTileY; tileY++) {
                for (int tileZ = minTileZ; tileZ <= maxTileZ; tileZ++) {
                    for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
                        CollisionTile tile = new CollisionTile(tileX, tileY, tileZ, 0);
                        // Tiles lying wholly inside the old range around a cached source were
                        // scanned before and are skipped.
                        if (incremental && tileInsideRange(tile, oldRange)) {
                            continue;
                        }
                        long key = BlockPos.asLong(tileX, tileY, tileZ);
                        // Overlapping source ranges share tiles; the first source to reach a tile
                        // sets its priority.
                        if (!uniqueTiles.add(key)) {
                            continue;
                        }
                        // Priority is the squared distance from the tile centre (tile * 4 + 2) to
                        // the source, computed in long; tile 0 against a source at 0 gives 2*2*3 =
                        // 12.
                        long dx = tileX * TILE_SIZE + 2L - source.getX();
                        long dy = tileY * TILE_SIZE + 2L - source.getY();
                        long dz = tileZ * TILE_SIZE + 2L - source.getZ();
                        tiles.add(new CollisionTile(tileX, tileY, tileZ, dx * dx + dy * dy + dz * dz));
                    }
                }
            }
        }
        // Nearest tiles are scanned first.
        tiles.sort(Comparator.comparingLong(CollisionTile::priority));
        pendingTiles.addAll(tiles);
        // The cached set grows before scanning finishes, so the containsAll check at the end of a
        // scan finds only sources added since.
        cachedSourcePositions.addAll(sourcesForScan);
        rebuildRequested = false;
        rebuildRunning = !pendingTiles.isEmpty();
        if (!rebuildRunning) {
            collisionCacheReady = true;
        }
        voxelUploadPending = true;
        refreshDelay = 0;
        dirtySteps = 0;
        // Preset to the interval so the first refreshIfNeeded after the start signals an upload.
        uploadDelay = STREAM_UPLOAD_INTERVAL;
    }

    /**
     * True when the whole tile lies inside some cached source's range box, so an earlier scan at
     * that range already covered it.
     */
    private boolean tileInsideRange(CollisionTile tile, int range) {
        int minX = tile.x() * TILE_SIZE;
        int minY = tile.y() * TILE_SIZE;
        int minZ = tile.z() * TILE_SIZE;
        int maxX = minX + TILE_SIZE - 1;
        int maxY = minY + TILE_SIZE - 1;
        int maxZ = minZ + TILE_SIZE - 1;
        int verticalRange = Math.min(range, 32);

        for (BlockPos source : cachedSourcePositions) {
            if (minX >= source.getX() - range && maxX <= source.getX() + range
                    && minY >= source.getY() - verticalRange && maxY <= source.getY() + verticalRange
                    && minZ >= source.getZ() - range && maxZ <= source.getZ() + range) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the tile overlaps, even partly, the range box of any active or cached source.
     */
    private boolean tileIntersectsSourceRange(CollisionTile tile, int range) {
        int minX = tile.x() * TILE_SIZE;
        int minY = tile.y() * TILE_SIZE;
        int minZ = tile.z() * TILE_SIZE;
        int maxX = minX + TILE_SIZE - 1;
        int maxY = minY + TILE_SIZE - 1;
        int maxZ = minZ + TILE_SIZE - 1;
        int verticalRange = Math.min(range, 32);

        for (BlockPos source : sourcePositions) {
            if (maxX >= source.getX() - range && minX <= source.getX() + range
                    && maxY >= source.getY() - verticalRange && minY <= source.getY() + verticalRange
                    && maxZ >= source.getZ() - range && minZ <= source.getZ() + range) {
                return true;
            }
        }
        for (BlockPos source : cachedSourcePositions) {
            if (maxX >= source.getX() - range && minX <= source.getX() + range
                    && maxY >= source.getY() - verticalRange && minY <= source.getY() + verticalRange
                    && maxZ >= source.getZ() - range && minZ <= source.getZ() + range) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rescans every cell of one tile and reports whether any cell changed. Tiles above or below
     * the level, tiles in chunks not loaded to FULL, and tiles whose section holds only air return
     * false without scanning. Passing false to getChunk keeps this from loading or generating
     * chunks.
     */
    private boolean scanTile(CollisionTile tile) {
        int minX = tile.x() * TILE_SIZE;
        int minY = tile.y() * TILE_SIZE;
        int minZ = tile.z() * TILE_SIZE;
        if (minY >= physics.getLevel().getMaxY() + 1
                || minY + TILE_SIZE <= physics.getLevel().getMinY()) {
            return false;
        }

        // Shifting by 4 gives the chunk coordinate, rounding toward negative infinity; a 4-aligned
        // tile never spans two chunk columns because 16 is a multiple of 4.
        int chunkX = minX >> 4;
        int chunkZ = minZ >> 4;
        LevelChunk chunk = (LevelChunk) physics.getLevel().getChunk(
                chunkX,
                chunkZ,
                ChunkStatus.FULL,
                false
        );
        if (chunk == null) {
            // Unloaded chunks are skipped.
            return false;
        }
        // Counts 16-block sections up from the level's minimum Y; only the section holding the
        // tile's lowest row is checked.
        int sectionIndex = (minY - physics.getLevel().getMinY()) >> 4;
        LevelChunkSection[] sections = chunk.getSections();
        if (sectionIndex < 0
                || sectionIndex >= sections.length
                || sections[sectionIndex].hasOnlyAir()) {
            return false;
        }

        boolean changed = false;
        // maxY is exclusive and clamped to one past the level's top.
        int maxY = Math.min(minY + TILE_SIZE, physics.getLevel().getMaxY() + 1);
        int firstY = Math.max(minY, physics.getLevel().getMinY());
        for (int y = firstY; y < maxY; y++) {
            for (int z = minZ; z < minZ + TILE_SIZE; z++) {
                for (int x = minX; x < minX + TILE_SIZE; x++) {
                    changed |= rescanCell(x, y, z);
                    // At 1048576 voxels the queue is dropped, so refreshIfNeeded ends the scan as
                    // complete with whatever was placed.
                    if (voxelWorld.blockCount() >= 1048576) {
                        pendingTiles.clear();
                        return changed;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Derives one cell again from the level. Its old voxel and boxes are removed first, and then a
     * voxel or boxes are placed only if the cell is a boundary. Returns true when anything was
     * removed or added. Cells outside the height limits or outside every source's range are left
     * alone.
     */
    private boolean rescanCell(int x, int y, int z) {
        if (y < physics.getLevel().getMinY() || y >= physics.getLevel().getMaxY() + 1
                || !insideCache(x, y, z, 0)) {
            return false;
        }
        VoxelWorld.Cell local = new VoxelWorld.Cell(
                x - cacheOffsetX,
                y - cacheOffsetY,
                z - cacheOffsetZ
        );
        boolean changed = voxelWorld.remove(local);
        long key = BlockPos.asLong(x, y, z);
        List<AxisAlignedBox> previous = partialBoxesByCell.remove(key);
        if (previous != null) {
            partialBoxCount -= previous.size();
            changed = true;
        }

        BlockGetter level = physics.getLevel();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos(x, y, z);
        BlockState state = level.getBlockState(position);
        // Water cells become sinks only where a face touches non-water, so interior water adds no
        // voxels.
        if (state.getFluidState().is(FluidTags.WATER)) {
            if (isWaterBoundary(level, x, y, z)) {
                changed |= voxelWorld.place(local, VoxelWorld.VoxelType.WATER_SINK);
            }
            return changed;
        }

        VoxelShape collision = state.getCollisionShape(level, position, CollisionContext.empty());
        // Blocks without collision, and solids sealed in by full solids on every face, leave the
        // cell empty.
        if (collision.isEmpty() || !isCollisionBoundary(level, x, y, z)) {
            return changed;
        }

        // Magma is placed as a full liquid sink whatever its shape.
        VoxelWorld.VoxelType boundaryType = state.is(Blocks.MAGMA_BLOCK)
                ? VoxelWorld.VoxelType.LIQUID_SINK
                : VoxelWorld.VoxelType.SOLID;
        if (Block.isShapeFullBlock(collision) || boundaryType == VoxelWorld.VoxelType.LIQUID_SINK) {
            changed |= voxelWorld.place(local, boundaryType);
            return changed;
        }

        if (partialBoxCount >= 16384) {
            // Once the partial box budget is used up, fall back to a full
            // block instead of leaving a gap.
            changed |= voxelWorld.place(local, VoxelWorld.VoxelType.SOLID);
            return changed;
        }
        List<AxisAlignedBox> boxes = new ArrayList<>();
        for (AABB box : collision.toAabbs()) {
            if (partialBoxCount + boxes.size() >= 16384) {
                break;
            }
            // Boxes move into physics-local space. Example: block x 12, cache offset 10 and origin
            // -0.25 (physics offset 10.25) give local 2 and a box starting at 1.75, which equals
            // 12 minus 10.25.
            boxes.add(new AxisAlignedBox(
                    (float) (local.x() + box.minX) + voxelOriginX,
                    (float) (local.y() + box.minY) + voxelOriginY,
                    (float) (local.z() + box.minZ) + voxelOriginZ,
                    (float) (local.x() + box.maxX) + voxelOriginX,
                    (float) (local.y() + box.maxY) + voxelOriginY,
                    (float) (local.z() + box.maxZ) + voxelOriginZ
            ));
        }
        // An empty box list falls back to a full solid voxel.
        if (boxes.isEmpty()) {
            changed |= voxelWorld.place(local, VoxelWorld.VoxelType.SOLID);
            return changed;
        }
        partialBoxesByCell.put(key, List.copyOf(boxes));
        partialBoxCount += boxes.size();
        // Returns true even when the same boxes were stored before, since the old list was removed
        // above.
        return true;
    }

    /**
     * True when any face neighbour holds no water.
     */
    private boolean isWaterBoundary(BlockGetter level, int x, int y, int z) {
        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        for (int[] direction : NEIGHBOURS) {
            neighbour.set(x + direction[0], y + direction[1], z + direction[2]);
            if (!level.getBlockState(neighbour).getFluidState().is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any face neighbour holds water, has no collision or has a non-full shape, that is,
     * when the block is not sealed in by full solid blocks.
     */
    private boolean isCollisionBoundary(BlockGetter level, int x, int y, int z) {
        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        for (int[] direction : NEIGHBOURS) {
            neighbour.set(x + direction[0], y + direction[1], z + direction[2]);
            BlockState state = level.getBlockState(neighbour);
            if (state.getFluidState().is(FluidTags.WATER)) {
                return true;
            }
            VoxelShape shape = state.getCollisionShape(level, neighbour, CollisionContext.empty());
            if (shape.isEmpty() || !Block.isShapeFullBlock(shape)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens the per-cell boxes into a fresh immutable list; the order follows HashMap
     * iteration.
     */
    private void rebuildPartialBoxSnapshot() {
        List<AxisAlignedBox> snapshot = new ArrayList<>(partialBoxCount);
        for (List<AxisAlignedBox> cellBoxes : partialBoxesByCell.values()) {
            snapshot.addAll(cellBoxes);
        }
        partialBlockBoxes = List.copyOf(snapshot);
    }

    /**
     * Compares exact bit patterns, so any change of offset, however small, counts as a move; it is
     * false before the first source.
     */
    private boolean localOriginChanged() {
        Vector3d offset = physics.getOffset();
        return anchorInitialized && (
                Double.doubleToLongBits(offset.x) != Double.doubleToLongBits(cachePhysicsOffsetX)
                || Double.doubleToLongBits(offset.y) != Double.doubleToLongBits(cachePhysicsOffsetY)
                || Double.doubleToLongBits(offset.z) != Double.doubleToLongBits(cachePhysicsOffsetZ)
        );
    }

    private boolean insideCache(BlockPos pos, int margin) {
        return insideCache(pos.getX(), pos.getY(), pos.getZ(), margin);
    }

    /**
     * A cell is inside when it lies within range plus margin of any active, cached-but-inactive or
     * retained source; the vertical range is capped at 32 before the margin is added.
     */
    private boolean insideCache(int x, int y, int z, int margin) {
        int range = collisionRange() + Math.max(0, margin);
        int verticalRange = Math.min(collisionRange(), 32) + Math.max(0, margin);
        for (BlockPos source : sourcePositions) {
            if (Math.abs(x - source.getX()) <= range
                    && Math.abs(y - source.getY()) <= verticalRange
                    && Math.abs(z - source.getZ()) <= range) {
                return true;
            }
        }
        for (BlockPos source : cachedSourcePositions) {
            // Sources still active were already tested in the first loop.
            if (!sourcePositions.contains(source)
                    && Math.abs(x - source.getX()) <= range
                    && Math.abs(y - source.getY()) <= verticalRange
                    && Math.abs(z - source.getZ()) <= range) {
                return true;
            }
        }
        for (BlockPos source : retainedSourcePositions) {
            if (Math.abs(x - source.getX()) <= range
                    && Math.abs(y - source.getY()) <= verticalRange
                    && Math.abs(z - source.getZ()) <= range) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans and tests use the target range, which can be ahead of what cachedCollisionRange has
     * covered.
     */
    private int collisionRange() {
        return targetCollisionRange;
    }

    /**
     * priority is 0 for the tiles built only for tileInsideRange, which reads just x, y and z.
     */
    private record CollisionTile(int x, int y, int z, long priority) {
    }
}
