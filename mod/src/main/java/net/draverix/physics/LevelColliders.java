package net.draverix.physics;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.LongConsumer;

import net.draverix.compat.SableCreate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Colliders for the level's blocks near debris fragments: each cell of 1 << CHUNK_SIZE_NUM_BITS
 * blocks per axis next to a fragment gets a body of its loaded blocks, built as a Sable sub-level's
 * cells are and never moved. Cells no fragment is near are dropped; a block update drops the cells
 * around it, so they are built again from the level.
 */
class LevelColliders {
    private static final int BITS = PhysicsWorld.CHUNK_SIZE_NUM_BITS;
    private final PhysicsWorld world;
    /** Built cells by their packed cell coordinates. */
    private final Long2ObjectMap<ChunkRigidBody> cells = new Long2ObjectOpenHashMap<>();
    /** Cells that produced no body; not scanned again until a block update clears them. */
    private final LongSet emptyCells = new LongOpenHashSet();

    LevelColliders(PhysicsWorld world) {
        this.world = world;
    }

    /** Applies the tick's block updates, then keeps exactly the cells around the fragments. */
    void update(Iterable<PhysicsEntity> fragments) {
        for (BlockUpdate update : world.getBlockUpdates()) {
            // The cell holding the block and the cells next to it: exposure reads blocks across cell borders.
            forCellsAround(update.pos.getX(), update.pos.getY(), update.pos.getZ(), this::remove);
        }
        LongSet wanted = new LongOpenHashSet();
        for (PhysicsEntity fragment : fragments) {
            Matrix4d transformation = fragment.getTransformation();
            forCellsAround((int) Math.floor(transformation.m30()), (int) Math.floor(transformation.m31()), (int) Math.floor(transformation.m32()), wanted::add);
        }
        for (long key : cells.keySet().toLongArray()) {
            if (!wanted.contains(key)) remove(key);
        }
        emptyCells.retainAll(wanted);
        for (long key : wanted) {
            if (!cells.containsKey(key) && !emptyCells.contains(key)) build(key);
        }
    }

    private static void forCellsAround(int x, int y, int z, LongConsumer action) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    action.accept(BlockPos.asLong((x >> BITS) + dx, (y >> BITS) + dy, (z >> BITS) + dz));
    }

    private void build(long key) {
        Level level = world.getLevel();
        int startX = BlockPos.getX(key) << BITS, startY = BlockPos.getY(key) << BITS, startZ = BlockPos.getZ(key) << BITS;
        // Blocks of chunks not loaded are unknown (tried again next tick); a Sable plot chunk's
        // blocks collide where its sub-level's pose shows them, not here.
        if (!level.hasChunk(startX >> 4, startZ >> 4) || StarterClient.sable && SableCreate.isSubLevelChunk(level, startX >> 4, startZ >> 4)) return;
        Vector3d origin = new Vector3d(startX, startY, startZ).sub(world.getOffset());
        ChunkRigidBody body = ChunkRigidBody.ofBlocks(level, startX, startY, startZ, origin, new Quaterniond(), new Vector3d(1));
        if (body == null) {
            emptyCells.add(key);
            return;
        }
        world.getDynamicsWorld().addActor(body.getActor());
        cells.put(key, body);
    }

    private void remove(long key) {
        emptyCells.remove(key);
        ChunkRigidBody body = cells.remove(key);
        if (body == null) return;
        world.getDynamicsWorld().removeActor(body.getActor());
        body.destroy();
    }

    void destroy() {
        for (long key : cells.keySet().toLongArray()) remove(key);
        emptyCells.clear();
    }
}
