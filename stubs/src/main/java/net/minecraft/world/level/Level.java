// Stand-in for Minecraft: a level. It holds block states by position in loaded chunk columns and answers
// block, fluid, chunk and light queries; unset positions are air.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public abstract class Level implements BlockAndTintGetter {
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final LongSet loadedChunks = new LongOpenHashSet();
    private final int minY;
    private final int height;

    protected Level() {
        this(-64, 384);
    }

    protected Level(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return minY + height - 1;
    }

    public int getHeight() {
        return height;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < minY || y > getMaxY();
    }

    /** Host side: the chunk column (chunk coordinates) is loaded, all air until blocks are set. */
    public void loadChunk(int chunkX, int chunkZ) {
        loadedChunks.add(SectionPos.asLong(chunkX, 0, chunkZ));
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return loadedChunks.contains(SectionPos.asLong(chunkX, 0, chunkZ));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        BlockState state = blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets a block; its chunk column is loaded if it was not. Returns whether the state changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        loadChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState old = state.isAir() ? blocks.remove(pos.asLong()) : blocks.put(pos.asLong(), state);
        if (old != state) sendBlockUpdated(pos, old == null ? Blocks.AIR.defaultBlockState() : old, state, flags);
        return old != state;
    }

    /** Called by setBlock for each changed block. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Sky light: 15 unless a block that occludes or blocks motion stands above, then 0. */
    public int getSkyLight(BlockPos pos) {
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
            BlockState state = getBlockState(above.set(pos.getX(), y, pos.getZ()));
            if (state.canOcclude() || state.blocksMotion()) return 0;
        }
        return 15;
    }

    /** Block light: the block's own emission or a neighbour's less one. */
    public int getBlockLight(BlockPos pos) {
        int light = getBlockState(pos).getLightEmission();
        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        for (Direction direction : Direction.values()) {
            neighbour.set(pos.getX() + direction.getStepX(), pos.getY() + direction.getStepY(), pos.getZ() + direction.getStepZ());
            light = Math.max(light, getBlockState(neighbour).getLightEmission() - 1);
        }
        return light;
    }

    public boolean isClientSide() {
        return false;
    }

    private float rainLevel;
    private float thunderLevel;

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public void setRainLevel(float level) {
        rainLevel = level;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel;
    }

    public void setThunderLevel(float level) {
        thunderLevel = level;
    }

    /** The chunk column (chunk coordinates) when loaded; null otherwise. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ,
            net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        return hasChunk(chunkX, chunkZ) ? new net.minecraft.world.level.chunk.LevelChunk(this, chunkX, chunkZ) : null;
    }

    /** Sounds played at a position; a client level hands them to the sound manager. */
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }
}
