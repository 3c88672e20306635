/*
 * Keeps kinematic chunk colliders in a physics world for the loaded plot chunks of client Sable
 * sub-levels, with one Manager per physics world. update creates the Manager on first use. When
 * the set of sub-levels or their loaded chunk counts change, update recomputes the wanted chunk
 * keys and drops colliders that are no longer wanted. It then builds missing colliders lazily and
 * moves each one to its sub-level's render pose. onBlockUpdate only acts once update has created a
 * Manager; it drops the colliders around a block so they are rebuilt. destroy removes every actor
 * and forgets the Manager, so a later update starts fresh.
 */
package net.draverix.compat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draverix.physics.ChunkRigidBody;
import net.draverix.physics.DynamicsWorld;
import net.draverix.physics.PhysicsWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/** Lazily built chunk colliders for Sable sub-levels. */
final class SableSubLevelPhysics {
    /**
     * Keyed weakly by physics world, so an entry can be dropped once nothing else holds that
     * world.
     */
    private static final Map<PhysicsWorld, Manager> MANAGERS = new WeakHashMap<>();
    private SableSubLevelPhysics() {
    }
    static void update(PhysicsWorld world) {
        // The Manager is created here, so onBlockUpdate and destroy do nothing for a world that
        // update has never seen.
        MANAGERS.computeIfAbsent(world, Manager::new).update();
    }
    static void onBlockUpdate(PhysicsWorld world, BlockPos pos) {
        Manager manager = MANAGERS.get(world);
        if (manager != null) {
            manager.onBlockUpdate(pos);
        }
    }
    static void destroy(PhysicsWorld world) {
        Manager manager = MANAGERS.remove(world);
        if (manager != null) {
            manager.destroy();
        }
    }
    /**
     * Identifies one collider chunk by its owning sub-level and its chunk indices in the
     * level-local grid.
     */
    private record ChunkKey(UUID subLevelId, int x, int y, int z) {
    }
    private static final class CollisionChunk {
        private final ClientSubLevel subLevel;
        private final ChunkRigidBody body;
        /**
         * Pose scale captured when the body was built; scaleChanged compares it with the current
         * pose because the body keeps the scale it was built with.
         */
        private final Vector3d scale;
        private CollisionChunk(ClientSubLevel subLevel, ChunkRigidBody body, Vector3d scale) {
            this.subLevel = subLevel;
            this.body = body;
            this.scale = scale;
        }
    }
    private static final class Manager {
        // The dynamics world and offset, not the physics world: a value that held its key would keep it in the weak map.
        private final DynamicsWorld dynamics;
        private final Vector3d offset;
        private final Level level;
        private final Map<ChunkKey, CollisionChunk> chunks = new HashMap<>();
        /**
         * Keys whose build produced no body; they are skipped until onBlockUpdate clears them or
         * they leave the wanted set.
         */
        private final Set<ChunkKey> emptyChunks = new HashSet<>();
        private final Set<ChunkKey> wanted = new HashSet<>();
        private final Map<UUID, ClientSubLevel> subLevels = new HashMap<>();
        /**
         * Loaded plot chunk counts per sub-level at the last rebuild; a change in any count forces
         * a new topology scan.
         */
        private final Map<UUID, Integer> loadedChunkCounts = new HashMap<>();
        /**
         * Starts true so the first update scans every sub-level.
         */
        private boolean topologyDirty = true;
        private Manager(PhysicsWorld physics) {
            this.dynamics = physics.getDynamicsWorld();
            this.offset = physics.getOffset();
            this.level = physics.getWorld();
        }
        private void update() {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            // With no container the sub-levels are gone, so every collider is removed and the
            // topology is marked dirty for when one returns.
            if (container == null) {
                destroy();
                return;
            }
            boolean topologyChanged = topologyDirty;
            if (!topologyChanged && activeSubLevelsChanged(container)) {
                topologyDirty = true;
                topologyChanged = true;
            }
            if (topologyChanged) {
                rebuildTopology(container);
                removeStaleChunks();
                // Prunes the empty cache to current keys so it does not grow with chunks that are
                // no longer loaded.
                emptyChunks.retainAll(wanted);
            }
            for (ChunkKey key : wanted) {
                CollisionChunk chunk = chunks.get(key);
                // A scale change means a new body, because updatePose only moves and rotates the
                // existing one.
                if (chunk != null && scaleChanged(chunk, chunk.subLevel.renderPose())) {
                    remove(chunk);
                    chunks.remove(key);
                    chunk = null;
                }
                if (chunk == null && !emptyChunks.contains(key)) {
                    // A missing sub-level makes build return null, so the key is cached as empty
                    // rather than retried every update.
                    chunk = build(subLevels.get(key.subLevelId()), key);
                    if (chunk != null) {
                        chunks.put(key, chunk);
                    } else {
                        emptyChunks.add(key);
                    }
                }
                if (chunk != null) {
                    // Runs on every update, not only after building, so colliders follow moving
                    // sub-levels.
                    updatePose(key, chunk);
                }
            }
        }
        private void removeStaleChunks() {
            var iterator = chunks.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                ClientSubLevel subLevel = subLevels.get(entry.getKey().subLevelId());
                // Drops entries whose key is no longer wanted, whose sub-level is gone, or whose
                // scale no longer matches the render pose.
                if (!wanted.contains(entry.getKey()) || subLevel == null || scaleChanged(entry.getValue(), subLevel.renderPose())) {
                    remove(entry.getValue());
                    iterator.remove();
                }
            }
        }
        private void addLoadedPlotChunks(ClientSubLevel subLevel) {
            for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
                var box = holder.getBoundingBox();
                if (box == null) continue;
                var pos = holder.getPos();
                int baseX = pos.getMinBlockX(), baseZ = pos.getMinBlockZ();
                // Addition binds before the shift, so the plot chunk's block origin is added to
                // the box offset before it becomes a collider chunk index; Y uses the box values
                // with no base.
                int minX = baseX + box.minX() >> PhysicsWorld.CHUNK_SIZE_NUM_BITS;
                int maxX = baseX + box.maxX() >> PhysicsWorld.CHUNK_SIZE_NUM_BITS;
                int minY = box.minY() >> PhysicsWorld.CHUNK_SIZE_NUM_BITS;
                int maxY = box.maxY() >> PhysicsWorld.CHUNK_SIZE_NUM_BITS;
                int minZ = baseZ + box.minZ() >> PhysicsWorld.CHUNK_SIZE_NUM_BITS;
                int maxZ = baseZ + box.maxZ() >> PhysicsWorld.CHUNK_SIZE_NUM_BITS;
                for (int x = minX; x <= maxX; x++) {
                    for (int y = minY; y <= maxY; y++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            wanted.add(new ChunkKey(subLevel.getUniqueId(), x, y, z));
                        }
                    }
                }
            }
        }
        /**
         * Cheap check that avoids a full rebuild; it counts active client sub-levels so that
         * removals are caught by the final size comparison.
         */
        private boolean activeSubLevelsChanged(SubLevelContainer container) {
            int active = 0;
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (!(subLevel instanceof ClientSubLevel clientSubLevel) || subLevel.isRemoved()) continue;
                active++;
                if (!subLevels.containsKey(clientSubLevel.getUniqueId())
                        || loadedChunkCounts.getOrDefault(clientSubLevel.getUniqueId(), -1) != clientSubLevel.getPlot().getLoadedChunks().size()) {
                    return true;
                }
            }
            return active != subLevels.size();
        }
        private void rebuildTopology(SubLevelContainer container) {
            subLevels.clear();
            loadedChunkCounts.clear();
            wanted.clear();
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (!(subLevel instanceof ClientSubLevel clientSubLevel) || subLevel.isRemoved()) continue;
                UUID id = clientSubLevel.getUniqueId();
                subLevels.put(id, clientSubLevel);
                loadedChunkCounts.put(id, clientSubLevel.getPlot().getLoadedChunks().size());
                addLoadedPlotChunks(clientSubLevel);
            }
            // Cleared here, after the scan, so a block update that arrives before the next update
            // still forces another scan.
            topologyDirty = false;
        }
        private static boolean scaleChanged(CollisionChunk chunk, Pose3dc pose) {
            // Per-axis tolerance of 1.0e-5: a stored 1.0 against a current 1.000005 keeps the
            // body, but against 1.0001 it rebuilds.
            return Math.abs(chunk.scale.x - pose.scale().x()) > 1.0e-5
                    || Math.abs(chunk.scale.y - pose.scale().y()) > 1.0e-5
                    || Math.abs(chunk.scale.z - pose.scale().z()) > 1.0e-5;
        }
        private CollisionChunk build(ClientSubLevel subLevel, ChunkKey key) {
            if (subLevel == null) return null;
            var pose = subLevel.renderPose();
            Vector3d scale = new Vector3d(pose.scale());
            // Chunk indices times 4 give the chunk's origin in level-local blocks, the same origin
            // updatePose uses.
            int startX = key.x() * 4, startY = key.y() * 4, startZ = key.z() * 4;
            Vector3d globalOrigin = pose.transformPosition(new Vector3d(startX, startY, startZ), new Vector3d())
                    .sub(offset);
            ChunkRigidBody body = ChunkRigidBody.ofBlocks(level, startX, startY, startZ, globalOrigin, pose.orientation(), scale);
            if (body == null) return null;
            // The actor is added only after ofBlocks returns a body; a null body makes the key
            // cache as empty.
            dynamics.addActor(body.getActor());
            return new CollisionChunk(subLevel, body, scale);
        }
        private void updatePose(ChunkKey key, CollisionChunk chunk) {
            var pose = chunk.subLevel.renderPose();
            Vector3d local = new Vector3d(key.x() * 4, key.y() * 4, key.z() * 4);
            Vector3d global = pose.transformPosition(local, new Vector3d()).sub(offset);
            // Sets the next kinematic position and orientation only; scale changes are handled by
            // the rebuild in update.
            chunk.body.setKinematicTarget(global.x, global.y, global.z, pose.orientation());
        }
        private void onBlockUpdate(BlockPos pos) {
            // Marks the topology dirty even when no sub-level owns the position, so the next
            // update rescans every sub-level's loaded chunks.
            topologyDirty = true;
            SubLevel owner = Sable.HELPER.getContaining(level, pos);
            if (!(owner instanceof ClientSubLevel subLevel)) return;
            // Covers the changed block's chunk and each neighbour, 27 keys; a block in chunk index
            // 5 on x drops x indices 4 to 6.
            int minX = (pos.getX() >> PhysicsWorld.CHUNK_SIZE_NUM_BITS) - 1;
            int minY = (pos.getY() >> PhysicsWorld.CHUNK_SIZE_NUM_BITS) - 1;
            int minZ = (pos.getZ() >> PhysicsWorld.CHUNK_SIZE_NUM_BITS) - 1;
            int maxX = (pos.getX() >> PhysicsWorld.CHUNK_SIZE_NUM_BITS) + 1;
            int maxY = (pos.getY() >> PhysicsWorld.CHUNK_SIZE_NUM_BITS) + 1;
            int maxZ = (pos.getZ() >> PhysicsWorld.CHUNK_SIZE_NUM_BITS) + 1;
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        ChunkKey key = new ChunkKey(subLevel.getUniqueId(), x, y, z);
                        // Clearing the empty mark lets a chunk that had no blocks be built again
                        // on the next update if it is still wanted.
                        emptyChunks.remove(key);
                        CollisionChunk chunk = chunks.remove(key);
                        if (chunk != null) remove(chunk);
                    }
                }
            }
        }
        private void remove(CollisionChunk chunk) {
            // Takes the actor out of the dynamics world before the body is destroyed.
            dynamics.removeActor(chunk.body.getActor());
            chunk.body.destroy();
        }
        private void destroy() {
            for (CollisionChunk chunk : chunks.values()) remove(chunk);
            chunks.clear();
            emptyChunks.clear();
            wanted.clear();
            subLevels.clear();
            loadedChunkCounts.clear();
            // Left true so any later update on this Manager scans every sub-level from scratch.
            topologyDirty = true;
        }
    }
}
