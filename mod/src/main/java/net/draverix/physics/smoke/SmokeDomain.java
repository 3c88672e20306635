/*
 * Tracks the fire blocks of one physics world's loaded chunk columns and drives the smoke and
 * fire-particle steps from them. Columns enter through addChunkColumn, with sets such as those
 * built by findFires, and leave through removeChunkColumn. Each tick first brings those sets up to
 * date from the world's block updates, then runs the subclass's updateSmoke, then the
 * FireParticleSimulation, which is handed the same fireColumns map. Every change to the tracked
 * fires marks the simulation's emitters dirty.
 */
package net.draverix.physics.smoke;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.ByteBuffer;

import net.draverix.physics.BlockUpdate;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.smoke.fire.FireParticleSimulation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Smoke of one physics world, and the fire blocks it rises from. Fire blocks are kept per chunk
 * column (SectionPos key with y 0) as packed BlockPos longs with chunk-local x and z.
 */
public abstract class SmokeDomain {
    /**
     * The one flag bit shared by encodeParticleId and isSteamParticleId. All other id bits come
     * from the random value.
     */
    private static final int STEAM_BIT = 1 << 30;

    protected final PhysicsWorld world;
    protected final Long2ObjectMap<LongSet> fireColumns = new Long2ObjectOpenHashMap<>();
    private final BlockPos.MutableBlockPos openAirPos = new BlockPos.MutableBlockPos();
    private final FireParticleSimulation fireParticles;

    protected SmokeDomain(PhysicsWorld world) {
        this.world = world;
        this.fireParticles = new FireParticleSimulation(world);
    }

    /** One physics tick of diff seconds: block updates reach the fire set, then smoke and fire move. */
    public void tick(double diff) {
        // Block updates are applied first so that smoke and fire particles see this tick's fire
        // set.
        for (BlockUpdate update : getBlockUpdates()) updateFire(update.pos);
        updateSmoke(diff);
        fireParticles.update(diff, fireColumns);
    }

    protected abstract void updateSmoke(double diff);

    public Iterable<BlockUpdate> getBlockUpdates() {
        return world.getBlockUpdates();
    }

    private void updateFire(BlockPos pos) {
        // Columns that were never added have no set, so updates there are ignored rather than
        // starting a set. The shift floors, so x = -1 falls in column -1.
        LongSet fires = fireColumns.get(SectionPos.asLong(pos.getX() >> 4, 0, pos.getZ() >> 4));
        if (fires == null) return;
        // & 15 also works for negative coordinates: x = -1 gives 15 and x = 17 gives 1. y stays
        // absolute.
        long local = BlockPos.asLong(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
        // The block's current state decides: fire is added, anything else removed. add and remove
        // report a real change, so repeated or unrelated updates leave the emitters alone.
        boolean changed = isFire(world.getLevel().getBlockState(pos)) ? fires.add(local) : fires.remove(local);
        if (changed) fireParticles.markEmittersDirty();
    }

    /** The fire blocks of a loaded chunk column, packed with chunk-local x and z. */
    public static LongSet findFires(Level level, int chunkX, int chunkZ) {
        LongSet fires = new LongOpenHashSet();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans the full height of the column, 256 reads per layer. It uses the same local-x,
        // absolute-y, local-z packing that updateFire uses.
        for (int y = level.getMinY(); y <= level.getMaxY(); y++)
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++)
                    if (isFire(level.getBlockState(pos.set(chunkX * 16 + x, y, chunkZ * 16 + z))))
                        fires.add(BlockPos.asLong(x, y, z));
        return fires;
    }

    /** Nothing above the block up to the top of the level stops smoke. */
    public boolean isInOpenAir(Level level, int x, int y, int z) {
        // Starts one block above and stops at the first block that blocks motion or can occlude.
        // openAirPos is reused across calls, so the loop allocates nothing.
        for (int above = y + 1; above <= level.getMaxY(); above++) {
            BlockState state = level.getBlockState(openAirPos.set(x, above, z));
            if (state.blocksMotion() || state.canOcclude()) return false;
        }
        return true;
    }

    public void addChunkColumn(LongSet loadFireChunks, int chunkX, int chunkZ) {
        // Replaces any set already stored for that column. The given set is stored by reference,
        // so later edits from updateFire show in it.
        fireColumns.put(SectionPos.asLong(chunkX, 0, chunkZ), loadFireChunks);
        fireParticles.markEmittersDirty();
    }

    public void removeChunkColumn(int chunkX, int chunkZ) {
        fireColumns.remove(SectionPos.asLong(chunkX, 0, chunkZ));
        fireParticles.markEmittersDirty();
    }

    /**
     * Drops every tracked column and tells the fire simulation to clear its fire. Smoke particles
     * are cleared separately through clearParticles.
     */
    public void clearFire() {
        fireColumns.clear();
        fireParticles.clearFire();
    }

    public void invalidateCollision(BlockPos pos) {
    }

    public abstract int particleCount();

    public abstract void clearParticles();

    public abstract void destroy();

    public void clearFireParticles() {
        fireParticles.clearParticles();
    }

    public FireParticleSimulation getFireParticles() {
        return fireParticles;
    }

    /**
     * By default zero instances are written. Only subclasses that override this produce data.
     */
    public int fillSpriteInstances(Vec3 camera, Matrix4f view, ByteBuffer buffer) {
        return 0;
    }

    public int fillInstances(Vec3 camera, long ptr) {
        return 0;
    }

    public abstract void spawnParticle(double x, double y, double z, float densityScale, boolean addVelocity, SmokeParticleStyle style);

    /**
     * Shorthand for spawning in the SMOKE style.
     */
    public void spawnParticle(double x, double y, double z, float densityScale, boolean addVelocity) {
        spawnParticle(x, y, z, densityScale, addVelocity, SmokeParticleStyle.SMOKE);
    }

    public abstract void spawnMovingParticle(double x, double y, double z, float densityScale, double velocityX, double velocityY, double velocityZ);

    /** A random id; bit 30 marks steam. The low 16 bits seed the look of the particle. */
    public static int encodeParticleId(SmokeParticleStyle style, int random) {
        // Clears bit 30 of the random value, then sets it only for steam. Random 0x7FFFFFFF gives
        // 0x3FFFFFFF as smoke and 0x7FFFFFFF as steam.
        return (random & ~STEAM_BIT) | (style == SmokeParticleStyle.STEAM ? STEAM_BIT : 0);
    }

    public static boolean isSteamParticleId(int id) {
        return (id & STEAM_BIT) != 0;
    }

    public static boolean isFire(BlockState state) {
        return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE);
    }

    public static boolean isSoulFire(BlockState state) {
        return state.is(Blocks.SOUL_FIRE);
    }
}
