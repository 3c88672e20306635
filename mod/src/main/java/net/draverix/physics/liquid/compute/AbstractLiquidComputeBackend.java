/*
 * Runs a particle liquid simulation on the GPU and hands its results back to the CPU and the
 * renderer; subclasses supply the graphics calls for buffers, dispatches, barriers and submission.
 * Spawn positions are queued in host memory by enqueueParticles, and each step uploads and emits
 * them, integrates, rebuilds a hashed neighbour grid by count, prefix scan and scatter, runs two
 * density-solver iterations, finalizes velocities and, now and then, compacts dead particles.
 * Steps that produce contact or rigid-body results, or a compaction count, are fenced in one of
 * eight ring slots, and later calls decode those slots once their fences complete. prepareRender
 * turns the particle buffers into instance data and an indirect draw command.
 * initializeBackendBuffers must run first, since bindings fill unused slots with dummyBuffer.
 */
package net.draverix.physics.liquid.compute;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.draverix.config.ConfigClient;
import net.draverix.render.gl.GpuBuffer;
import net.draverix.render.gl.GpuBufferSlice;
import net.draverix.render.gl.GpuFence;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

abstract class AbstractLiquidComputeBackend implements LiquidComputeBackend {
    /**
     * Number of 32-bit words in gridStateBuffer.
     */
    private static final int GRID_STATE_WORDS = 2;
    /**
     * Interaction buffer layout: a 16-byte header whose first int is the number of events
     * produced, up to 65536 contact events of 32 bytes each, then one 32-byte result per dynamic
     * collider starting at 16 + 65536 * 32 = 2097168 bytes.
     */
    private static final int CONTACT_EVENT_BYTES = 32;
    private static final int INTERACTION_HEADER_BYTES = 16;
    private static final int RIGID_RESULT_BYTES = 32;
    private static final long RIGID_RESULT_OFFSET = INTERACTION_HEADER_BYTES + 65536L * CONTACT_EVENT_BYTES;
    /**
     * Room for five 32-bit words of indirect draw arguments.
     */
    private static final int INDIRECT_DRAW_BYTES = 20;

    /**
     * Collider and interaction buffer sizes are rounded up to whole multiples of 64 KiB by
     * roundedStorageSize.
     */
    private static final int STORAGE_GRANULARITY = 65536;
    /**
     * Descriptor slots are kernel ordinal * 32 + variant, so every variant must stay below 32 or
     * it would share a slot with the next kernel; the largest used is (1 * 2 + 1) * 8 + 7 = 31 for
     * APPLY and FINALIZE.
     */
    private static final int SLOT_VARIANTS = 32;
    private static final int VARIANT_A = 0;
    private static final int VARIANT_B = 1;

    /**
     * Bound in place of every binding slot a dispatch leaves empty; see bindings.
     */
    protected GpuBuffer dummyBuffer;
    private GpuBuffer spawnBuffer;
    private GpuBuffer voxelHashBuffer;
    private long voxelHashBytes;
    private GpuBuffer gridClearDispatchBuffer;
    private GpuBuffer renderCounterBuffer;
    private GpuBuffer renderInstanceBuffer;
    private int renderCapacity;
    private GpuBuffer indirectDrawBuffer;
    private GpuBuffer compactionCountBuffer;
    /**
     * The next seven arrays are indexed by the same eight ring slots; a slot holds one submitted
     * step's collider data, interaction results, readback copy, fence and the body IDs needed to
     * decode it.
     */
    private final GpuBuffer[] colliderBuffers = new GpuBuffer[8];
    private final GpuBuffer[] interactionBuffers = new GpuBuffer[8];
    private final GpuBuffer[] interactionReadbackBuffers = new GpuBuffer[8];
    private final GpuFence[] interactionFences = new GpuFence[8];
    private final int[][] interactionBodyIds = new int[8][];
    /**
     * Collider revision last uploaded into each slot; -1 forces an upload the next time the slot
     * is used.
     */
    private final long[] uploadedColliderRevisions = new long[8];
    private final boolean[] interactionHasResults = new boolean[8];
    /**
     * Buffers that may still be referenced by recorded commands; they are closed after the next
     * submission instead of at once.
     */
    private final ArrayList<GpuBuffer> deferredCloseBuffers = new ArrayList<>();
    private final ArrayDeque<LiquidContactEvent> pendingContactEvents = new ArrayDeque<>();
    private final ArrayDeque<LiquidRigidBodyImpulse> pendingRigidImpulses = new ArrayDeque<>();

    /**
     * Positions and previous positions switch between index 0 and 1 through particleSet,
     * velocities through velocitySet; the grid scatter, finalize and compaction each flip one or
     * both.
     */
    private GpuBuffer[] positionBuffers = new GpuBuffer[2];
    private GpuBuffer[] previousPositionBuffers = new GpuBuffer[2];
    private GpuBuffer[] velocityBuffers = new GpuBuffer[2];
    private GpuBuffer lambdaBuffer;
    private GpuBuffer deltaBuffer;
    private GpuBuffer cellCountBuffer;
    private GpuBuffer cellOffsetBuffer;
    private GpuBuffer hashEntryBuffer;
    private GpuBuffer cellHashSlotBuffer;
    private GpuBuffer gridStateBuffer;
    private GpuBuffer scanSums0Buffer;
    private GpuBuffer scanOffsets0Buffer;
    private GpuBuffer scanSums1Buffer;
    private GpuBuffer scanOffsets1Buffer;
    private GpuBuffer scanTopSumBuffer;
    private List<DynamicCollisionBox> dynamicCollisionBoxes = List.of();
    private List<AxisAlignedBox> staticCollisionBoxes = List.of();
    /**
     * Starts at one 64 KiB block and only grows in ensureColliderCapacity.
     */
    private int colliderCapacityBytes = STORAGE_GRANULARITY;
    /**
     * 16 + 2097152 + 524288 = 2621456 bytes, rounded up to 41 blocks of 65536, so 2686976 bytes
     * per interaction slot.
     */
    private int interactionCapacityBytes =
            roundedStorageSize(INTERACTION_HEADER_BYTES
                    + 65536L * CONTACT_EVENT_BYTES
                    + 16384L * RIGID_RESULT_BYTES);
    private int interactionWriteSlot;
    /**
     * Starts at 1 while every uploaded revision starts at -1, so each slot uploads colliders on
     * its first use.
     */
    private long colliderRevision = 1L;
    /**
     * NaN compares unequal to any real padding, so the first prepareInteractions always records
     * the padding and bumps the revision.
     */
    private float colliderPadding = Float.NaN;
    private int voxelCount;
    private int sinkVoxelCount;
    private int voxelHashMask = 15;
    private float voxelSize = 1.0F;
    private final Vector3f voxelOrigin = new Vector3f();
    private boolean voxelWorldInitialized;
    private final Vector3f gravity = new Vector3f(0.0F, -9.81F, 0.0F);
    /**
     * Recovery position used before any particle has been spawned.
     */
    private final Vector3f lastSpawnPosition = new Vector3f(0.0F, 2.0F, 0.0F);

    private int capacity;
    /**
     * One past the highest particle slot in use; kernels are dispatched over this whole range,
     * dead slots included, until compaction shrinks it.
     */
    private int particleArenaSize;
    /**
     * Next slot to emit into; wraps to 0 when it reaches the particle budget, so new particles
     * overwrite the oldest.
     */
    private int particleWriteCursor;
    private int particleSet;
    private int velocitySet;
    private int hashCapacity;
    private int scanElementCount;
    private int scanGroups0;
    private int scanGroups1;
    private int emissionSequence;
    private int stepsSinceCompaction;
    /**
     * Ring slot whose fence carries a pending compaction count, or -1; while set, step and
     * prepareRender do nothing.
     */
    private int compactionSlot = -1;
    private boolean interactionResultsThisStep;
    private boolean gridDirtyAfterCompaction;
    private boolean renderDataDirty = true;
    private boolean commandBatchOpen;
    /**
     * Native host memory for 131072 queued spawns of 16 bytes each, the same cap enqueueParticles
     * enforces; freed only in close.
     */
    private ByteBuffer queuedSpawns = MemoryUtil.memAlloc(2097152)
            .order(ByteOrder.nativeOrder());
    private int queuedSpawnCount;

    /**
     * Allocates the fixed-size buffers and loads an empty voxel world; subclasses call this once
     * after they can create buffers and before any other call, and particle buffers are created
     * later on the first emission.
     */
    protected final void initializeBackendBuffers() {
        // Marks every slot as holding no collider data so the first use of each slot uploads.
        Arrays.fill(uploadedColliderRevisions, -1L);
        this.dummyBuffer = createStorageBuffer("Physics Liquid Dummy",
                16L,
                GpuBuffer.USAGE_COPY_DST,
                false,
                false);
        this.spawnBuffer = createStorageBuffer("Physics Liquid Spawns",
                2097152L,
                GpuBuffer.USAGE_COPY_DST,
                false, false);
        this.voxelHashBytes = 2097152L;
        this.voxelHashBuffer = createStorageBuffer("Physics Liquid Voxel Hash",
                voxelHashBytes,
                GpuBuffer.USAGE_COPY_DST,
                false, false);
        this.gridClearDispatchBuffer = createStorageBuffer("Physics Liquid Grid Clear Command", 16L,
                GpuBuffer.USAGE_INDIRECT_PARAMETERS, false, true);
        this.renderCounterBuffer = createStorageBuffer("Physics Liquid Render Counter", 4L,
                0, false, false);
        // Evaluates to 16384 instances; ensureRenderCapacity grows it up to 750000.
        this.renderCapacity = Math.min(750000, 16384);
        // 32 bytes per render instance.
        this.renderInstanceBuffer = createStorageBuffer("Physics Liquid Render Instances",
                renderCapacity * 32L,
                GpuBuffer.USAGE_UNIFORM_TEXEL_BUFFER, false, false);
        this.indirectDrawBuffer = createStorageBuffer("Physics Liquid Indirect Draw", INDIRECT_DRAW_BYTES,
                GpuBuffer.USAGE_INDIRECT_PARAMETERS, false, true);
        this.compactionCountBuffer = createStorageBuffer("Physics Liquid Compaction Count", 4L,
                GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ, true, false);
        for (int slot = 0; slot < colliderBuffers.length; slot++) {
            colliderBuffers[slot] = createStorageBuffer("Physics Liquid Colliders " + slot,
                    colliderCapacityBytes,
                    GpuBuffer.USAGE_COPY_DST, false, false);
        }
        // Gives the voxel hash buffer, mask, size and origin valid values before the first step;
        // voxelWorldInitialized is still false here, so the first load does not wait for the GPU.
        VoxelWorld empty = new VoxelWorld(1.0F);
        setVoxelWorld(empty);
    }

    protected abstract GpuBuffer createStorageBuffer(
            String label, long sizeBytes, int usage, boolean hostReadable, boolean indirect);
    protected abstract void upload(GpuBuffer buffer, long offset, ByteBuffer data);
    protected abstract void beginCommands();
    protected abstract void copyBuffer(GpuBuffer source, long sourceOffset,
            GpuBuffer destination, long destinationOffset, long size);
    protected abstract void dispatch(LiquidKernelId kernel, int descriptorSlot, GpuBuffer[] bindings,
            LiquidShaderParameters parameters, int groupsX, int groupsY, int groupsZ);
    protected abstract void dispatchIndirect(LiquidKernelId kernel, int descriptorSlot,
            GpuBuffer[] bindings, LiquidShaderParameters parameters, GpuBuffer commandBuffer);
    protected abstract void storageBarrier();
    protected abstract void commandBarrier();
    protected abstract void renderBarrier(GpuBuffer instances, GpuBuffer indirectCommands);
    protected void beforeRenderBufferWrite(GpuBuffer instances, GpuBuffer indirectCommands) {
    }
    protected abstract void hostReadBarrier(GpuBuffer buffer);
    protected abstract GpuFence submitCommands();
    protected abstract void waitIdleForResize();

    /**
     * Copies up to the free queue space of 16-byte records from the caller's buffer; excess
     * particles are dropped without error, for example 72 of 200 are kept when 131000 are already
     * queued. The records reach the GPU at the next step.
     */
    @Override
    public final void enqueueParticles(ByteBuffer positions, int count) {
        if (count <= 0) {
            return;
        }
        if (positions.remaining() < count * 16L) {
            throw new IllegalArgumentException("Spawn buffer is smaller than its particle count");
        }
        int accepted = Math.min(count, 131072 - queuedSpawnCount);
        if (accepted <= 0) {
            return;
        }
        // The duplicate has its own position and limit, so the caller's buffer is read without
        // being moved.
        ByteBuffer source = positions.duplicate();
        source.limit(source.position() + accepted * 16);
        // Appends after the records already queued.
        queuedSpawns.position(queuedSpawnCount * 16);
        queuedSpawns.put(source);
        queuedSpawnCount += accepted;
    }

    /**
     * Builds the GPU hash of the voxel cells and uploads it, growing the hash buffer when needed,
     * then records the counts, mask, size and origin that every later dispatch passes to the
     * kernels.
     */
    @Override
    public final void setVoxelWorld(VoxelWorld world) {
        if (world == null) {
            throw new IllegalArgumentException("world cannot be null");
        }
        if (world.blockCount() > 1048576) {
            throw new IllegalArgumentException("At most 1048576 liquid collision voxels are supported");
        }
        VoxelWorld.GpuHash hash = world.buildGpuHash();
        // One 32-bit word per hash entry.
        long required = (long) hash.entries().length * Integer.BYTES;
        if (required > voxelHashBytes) {
            // Once a world is loaded, earlier work may still read the old buffer, so the GPU is
            // drained and completed slots are decoded before it is closed.
            if (voxelWorldInitialized) {
                waitIdleForResize();
                collectFinishedInteractions(true);
            }
            closeBuffer(voxelHashBuffer);
            // Grows to at least double, for example from 2 MiB to 4 MiB when 3 MiB is needed, so
            // repeated small increases do not reallocate each time.
            voxelHashBytes = Math.max(required, voxelHashBytes * 2L);
            voxelHashBuffer = createStorageBuffer("Physics Liquid Voxel Hash", voxelHashBytes,
                    GpuBuffer.USAGE_COPY_DST, false, false);
        }
        ByteBuffer data = MemoryUtil.memAlloc((int) required).order(ByteOrder.nativeOrder());
        try {
            // asIntBuffer writes through a view, so the byte buffer's position stays at 0 and the
            // limit alone marks how much to upload.
            data.asIntBuffer().put(hash.entries());
            data.limit((int) required);
            upload(voxelHashBuffer, 0L, data);
        } finally {
            MemoryUtil.memFree(data);
        }
        this.voxelCount = world.blockCount();
        this.sinkVoxelCount = world.sinkCount();
        // Using capacity - 1 as a mask requires the hash capacity to be a power of two.
        this.voxelHashMask = hash.capacity() - 1;
        this.voxelSize = world.voxelSize();
        this.voxelOrigin.set(world.origin());
        this.voxelWorldInitialized = true;
    }

    @Override
    public final void setDynamicCollisionBoxes(List<DynamicCollisionBox> boxes) {
        if (boxes == null) {
            throw new IllegalArgumentException("boxes cannot be null");
        }
        if (boxes.size() > 16384) {
            throw new IllegalArgumentException("At most 16384 liquid rigid-body colliders are supported");
        }
        List<DynamicCollisionBox> snapshot = List.copyOf(boxes);
        if (!snapshot.equals(dynamicCollisionBoxes)) {
            this.dynamicCollisionBoxes = snapshot;
            this.colliderRevision++;
        }
    }

    @Override
    public final void setStaticCollisionBoxes(List<AxisAlignedBox> boxes) {
        if (boxes == null) {
            throw new IllegalArgumentException("boxes cannot be null");
        }
        if (boxes.size() > 16384) {
            throw new IllegalArgumentException("At most 16384 static liquid colliders are supported");
        }
        List<AxisAlignedBox> snapshot = List.copyOf(boxes);
        if (!snapshot.equals(staticCollisionBoxes)) {
            this.staticCollisionBoxes = snapshot;
            this.colliderRevision++;
        }
    }

    @Override
    public final void setGravity(Vector3f gravity) {
        if (gravity != null && gravity.isFinite()) {
            this.gravity.set(gravity);
        }
    }

    @Override
    public final void step(float timeStep) {
        if (timeStep <= 0.0F || !Float.isFinite(timeStep)) {
            return;
        }
        // Polls without waiting so finished readbacks are decoded and a completed compaction
        // clears compactionSlot before the check below.
        collectFinishedInteractions(false);
        if (compactionSlot >= 0) {
            // Wait until the pending compaction count has been read back.
            return;
        }
        beginCommandBatch();
        emitQueuedParticles();
        // Nothing is alive and nothing was emitted; the batch is still submitted because emission
        // may have recorded uploads or copies.
        if (particleArenaSize == 0) {
            renderDataDirty = true;
            finishCommandBatch(null);
            return;
        }

        // Compaction runs once the arena reaches 262144 slots and at least 600 steps have passed
        // since the last one.
        stepsSinceCompaction++;
        boolean compacted = particleArenaSize >= 262144
                && stepsSinceCompaction >= 600;
        // Also clears the slot's interaction buffer and uploads colliders when they are out of
        // date, so it must come before integration binds them.
        int interactionSlot = prepareInteractions();
        GpuBuffer colliders = colliderBuffers[interactionSlot];
        GpuBuffer interactions = interactionBuffers[interactionSlot];
        // Interaction buffers are created only once a step needs results; until then the dummy
        // buffer takes their place.
        if (interactions == null) {
            interactions = dummyBuffer;
        }

        LiquidShaderParameters integrate = integrationParameters(timeStep)
                .set("uCollectSinkContacts", sinkVoxelCount == 0 ? 0 : 1);
        // The descriptor variant combines the particle set with the ring slot, 2 * 8 = 16
        // combinations, because each combination binds different buffers.
        dispatchParticles(LiquidKernelId.INTEGRATE,
                slot(LiquidKernelId.INTEGRATE,
                        particleSet * interactionBuffers.length + interactionSlot),
                bindings(positionBuffers[particleSet], previousPositionBuffers[particleSet],
                        velocityBuffers[velocitySet], null, colliders, voxelHashBuffer,
                        interactions, null), integrate);

        // Sorts particles into grid order by scattering them into the other set and flips
        // particleSet and velocitySet; everything after this uses the reordered buffers.
        rebuildGrid();

        // Two solver iterations; collider and voxel contacts are applied only in the last one,
        // where iteration + 1 == 2.
        for (int iteration = 0; iteration < 2; iteration++) {
            LiquidShaderParameters pbf = pbfParameters();
            dispatchParticles(LiquidKernelId.LAMBDA, slot(LiquidKernelId.LAMBDA, particleSet),
                    bindings(positionBuffers[particleSet], null, velocityBuffers[velocitySet], null,
                            cellOffsetBuffer, hashEntryBuffer, lambdaBuffer, null), pbf);
            dispatchParticles(LiquidKernelId.DELTA, slot(LiquidKernelId.DELTA, particleSet),
                    bindings(positionBuffers[particleSet], null, velocityBuffers[velocitySet],
                            deltaBuffer, cellOffsetBuffer, hashEntryBuffer, lambdaBuffer, null),
                    pbfParameters());
            LiquidShaderParameters apply = voxelParameters()
                    .set("uParticleCount", particleArenaSize)
                    .set("uBaseParticle", 0)
                    .set("uUseColliders", iteration + 1 == 2 ? 1 : 0)
                    .set("uColliderCellSize", 2.0F)
                    .set("uParticleRadius", collisionRadius())
                    .set("uShrinkSeconds", shrinkSeconds());
            // Variant (particleSet * 2 + iteration) * 8 + slot reaches 31 at most, still below
            // SLOT_VARIANTS.
            dispatchParticles(LiquidKernelId.APPLY,
                    slot(LiquidKernelId.APPLY,
                            (particleSet * 2 + (iteration & 1)) * interactionBuffers.length
                                    + interactionSlot),
                    bindings(positionBuffers[particleSet], null, velocityBuffers[velocitySet],
                            deltaBuffer, colliders, voxelHashBuffer, null, null), apply);
        }

        // Finalize reads the current velocities and writes new ones into the other buffer, so the
        // two are never the same buffer in one dispatch.
        int velocityOutput = 1 - velocitySet;
        LiquidShaderParameters finalize = voxelParameters()
                .set("uParticleCount", particleArenaSize)
                .set("uBaseParticle", 0)
                .set("uDynamicColliderCount", dynamicCollisionBoxes.size())
                .set("uColliderCellSize", 2.0F)
                .set("uDt", timeStep)
                .set("uParticleRadius", collisionRadius())
                .set("uShrinkSeconds", shrinkSeconds())
                .set("uHistoryBlend", viscosityHistoryBlend())
                .set("uVelocityDamping", velocityDamping())
            .set("uMaxProjectionVelocity", 2.4F)
            .set("uMaxContactNormalVelocity", 2.0F)
            .set("uContactBand", LiquidComputeConfig.contactVelocityBand(particleRadius()))
            .set("uContactTangentialResponse", contactTangentialResponse())
            .set("uMaxParticleSpeed", 24.0F)
            .set("uParticleMass", LiquidComputeConfig.particleMass(particleRadius()))
            .set("uRigidImpulseScale", 128.0F)
            .set("uRigidAngularImpulseScale",
                128.0F);
        dispatchParticles(LiquidKernelId.FINALIZE,
                slot(LiquidKernelId.FINALIZE,
                        (particleSet * 2 + velocitySet) * interactionBuffers.length
                                + interactionSlot),
                bindings(positionBuffers[particleSet], previousPositionBuffers[particleSet],
                        velocityBuffers[velocitySet], velocityBuffers[velocityOutput], colliders,
                        voxelHashBuffer, interactions, null), finalize);
        velocitySet = velocityOutput;

        // Runs after finalize so the alive test sees this step's final velocities.
        if (compacted) {
            compactParticles();
            gridDirtyAfterCompaction = true;
        }
        // Particles moved, so the next prepareRender must rebuild the instances.
        renderDataDirty = true;

        GpuBuffer interactionReadback = interactionReadbackBuffers[interactionSlot];
        if (interactionResultsThisStep) {
            // Copies only the header, the event area and one result per body recorded for this
            // slot, for example 2097168 + 3 * 32 = 2097264 bytes for three bodies.
            copyBuffer(interactions, 0, interactionReadback, 0, interactionReadbackBytes(interactionSlot));
        }
        // Only one buffer gets the host read barrier inside finishCommandBatch, so when both the
        // interaction copy and the compaction count must be read, the count gets its own barrier
        // here.
        GpuBuffer hostReadBuffer = interactionResultsThisStep
                ? interactionReadback
                : (compacted ? compactionCountBuffer : null);
        if (compacted && interactionResultsThisStep) {
            hostReadBarrier(compactionCountBuffer);
        }
        // A fence comes back only when a host read buffer was given; otherwise no slot is consumed
        // and the same slot is used again next step.
        GpuFence fence = finishCommandBatch(hostReadBuffer);
        if (fence != null) {
            // A fence still held for this slot was already waited on in prepareInteractions; it is
            // closed before being replaced.
            if (interactionFences[interactionSlot] != null) {
                interactionFences[interactionSlot].close();
            }
            interactionFences[interactionSlot] = fence;
            interactionHasResults[interactionSlot] = interactionResultsThisStep;
            if (compacted) {
                compactionSlot = interactionSlot;
            }
            // Advances round the ring of eight so the next steps write slots whose readbacks may
            // still be pending.
            interactionWriteSlot = (interactionSlot + 1) % interactionBuffers.length;
        }
    }

    /**
     * Uploads the queued spawn records and dispatches EMIT over the ring of particle slots,
     * growing the particle buffers first when the arena must grow. Runs inside the open command
     * batch, so the spawn upload and any buffer copies are recorded before the emit dispatches.
     */
    private void emitQueuedParticles() {
        if (queuedSpawnCount == 0) {
            return;
        }
        queuedSpawns.position(0);
        queuedSpawns.limit(queuedSpawnCount * 16);
        upload(spawnBuffer, 0, queuedSpawns);
        // Particle budget from the config, clamped to between 1 and 4194304.
        int maxParticles = Math.max(1, Math.min(ConfigClient.liquidComputeMaxParticles,
                4194304));
        if (maxParticles < particleArenaSize) {
            // The particle budget dropped below the live arena; start over
            // with an empty arena.
            particleArenaSize = 0;
            particleWriteCursor = 0;
            particleSet = 0;
            velocitySet = 0;
        }
        // The arena grows to cover the cursor plus the queued count, never shrinks here and never
        // exceeds the budget; for example arena 1000, cursor 1000, 500 queued and a budget of
        // 100000 give 1500.
        int requestedArena = Math.min(maxParticles,
                Math.max(particleArenaSize,
                        Math.min(maxParticles, particleWriteCursor + queuedSpawnCount)));
        ensureCapacity(requestedArena);
        // When more spawns are queued than the budget allows, the oldest are skipped: 5000 queued
        // with a budget of 3000 start at source offset 2000.
        int remaining = Math.min(queuedSpawnCount, maxParticles);
        int sourceOffset = queuedSpawnCount - remaining;
        // Each pass fills from the cursor up to the budget end and wraps; with a budget of 1000,
        // cursor 900 and 300 to emit, the first pass fills 900 to 999, the cursor wraps to 0, and
        // the second pass fills 0 to 199.
        while (remaining > 0) {
            int first = particleWriteCursor;
            int emitted = Math.min(remaining, maxParticles - first);
            int end = first + emitted;
            particleArenaSize = Math.max(particleArenaSize, end);
            // uParticleCount is the end of the range and uBaseParticle its start, so the kernel
            // writes only slots first to end - 1.
            LiquidShaderParameters parameters = new LiquidShaderParameters()
                    .set("uParticleCount", end)
                    .set("uBaseParticle", first)
                    .set("uSourceCount", queuedSpawnCount)
                    .set("uSourceOffset", sourceOffset)
                    .set("uSourceRadius", 0.4F)
                    .set("uLaunchSpeed", 3.2F)
                    .set("uLifetimeBase", configuredLifetime())
                    .set("uLifetimeVariance", lifetimeVariance())
                    .set("uMinimumLifetime", shrinkSeconds() + 0.05F)
                    .set("uVoxelSize", voxelSize)
                    .set("uParticleRadius", collisionRadius())
                    .setUnsigned("uEmissionSequence", emissionSequence);
            dispatchRange(LiquidKernelId.EMIT, slot(LiquidKernelId.EMIT,
                    particleSet * 2 + velocitySet),
                    bindings(positionBuffers[particleSet], previousPositionBuffers[particleSet],
                            velocityBuffers[velocitySet], spawnBuffer, null, null, null, null),
                    parameters, emitted);
            // Counts every emitted particle so each emission gets distinct sequence numbers.
            emissionSequence += emitted;
            sourceOffset += emitted;
            remaining -= emitted;
            particleWriteCursor = end == maxParticles ? 0 : end;
            if (particleArenaSize == maxParticles) {
                particleWriteCursor %= maxParticles;
            }
        }
        // Must run before the queue is cleared, since recoveryPosition reads the first queued
        // record while any remain.
        lastSpawnPosition.set(recoveryPosition());
        queuedSpawnCount = 0;
        queuedSpawns.clear();
    }

    /**
     * Picks the ring slot for this step, waits for that slot's previous fence before its buffers
     * are reused, uploads colliders when the slot holds an older revision, records the body IDs
     * for later decoding and clears the interaction buffer when results are wanted. Returns the
     * slot used.
     */
    private int prepareInteractions() {
        int slot = interactionWriteSlot;
        // Results are wanted whenever there are sink voxels to report contacts for or dynamic
        // bodies to receive impulses.
        interactionResultsThisStep = sinkVoxelCount != 0 || !dynamicCollisionBoxes.isEmpty();
        if (interactionResultsThisStep || interactionFences[slot] != null) {
            // This is the recycled slot, not the most recent frame; wait for it
            // before its buffers are reused.
            collectInteraction(slot, true);
        }
        if (interactionResultsThisStep) {
            ensureInteractionBuffers();
        }
        // Colliders are padded by the collision radius plus the contact band; a change to either
        // config value bumps the revision so every slot re-uploads.
        float requiredPadding = collisionRadius()
                + LiquidComputeConfig.contactVelocityBand(particleRadius());
        // Bitwise comparison, so the NaN starting value counts as different from any real padding.
        if (Float.floatToIntBits(requiredPadding) != Float.floatToIntBits(colliderPadding)) {
            colliderPadding = requiredPadding;
            colliderRevision++;
        }
        if (uploadedColliderRevisions[slot] != colliderRevision) {
            // Upload the collider grid only when this slot holds an older revision.
            OrientedColliderGrid.Upload upload = OrientedColliderGrid.build(
                    staticCollisionBoxes, dynamicCollisionBoxes,
                    2.0F, requiredPadding);
            try {
                // May reallocate all eight collider buffers and reset every slot's revision to -1,
                // so the upload below must come after it.
                ensureColliderCapacity(upload.data().remaining());
                // Uploading from a duplicate leaves the position of the grid's own buffer
                // untouched before it is closed.
                upload(colliderBuffers[slot], 0, upload.data().duplicate());
                uploadedColliderRevisions[slot] = colliderRevision;
            } finally {
                upload.close();
            }
        }
        // Body IDs are stored per slot because the results are decoded steps later, after the
        // collider list may have changed; result index i belongs to bodyIds[i].
        int[] bodyIds = interactionResultsThisStep
                ? new int[dynamicCollisionBoxes.size()]
                : new int[0];
        for (int index = 0; index < bodyIds.length; index++) {
            bodyIds[index] = dynamicCollisionBoxes.get(index).bodyId();
        }
        interactionBodyIds[slot] = bodyIds;
        if (!interactionResultsThisStep) {
            return slot;
        }
        LiquidShaderParameters clear = new LiquidShaderParameters()
                .set("uDynamicColliderCount", bodyIds.length);
        // At least one workgroup even with no dynamic bodies, because the header also needs
        // clearing when only sink contacts are collected.
        dispatch(LiquidKernelId.CLEAR_INTERACTIONS, slot(LiquidKernelId.CLEAR_INTERACTIONS, slot),
                bindings(null, null, null, null, null, null, interactionBuffers[slot], null),
                clear, Math.max(1, groups(Math.max(1, bodyIds.length))), 1, 1);
        // The barrier makes the cleared buffer visible to INTEGRATE, which writes into it.
        storageBarrier();
        return slot;
    }

    /**
     * Marks live particles, prefix-scans the marks into output positions, writes the survivors
     * into the other buffer set and copies the survivor total into compactionCountBuffer for a CPU
     * readback. The arena size is not changed here; collectCompactionCount shrinks it once the
     * fence completes.
     */
    private void compactParticles() {
        int oldParticleCount = particleArenaSize;
        // One element more than the particle count so the scan's value at index oldParticleCount
        // is the total number of survivors.
        int compactElements = oldParticleCount + 1;
        LiquidShaderParameters mark = new LiquidShaderParameters()
                .set("uParticleCount", oldParticleCount)
                .set("uElementCount", compactElements);
        // The alive marks are written into cellCountBuffer, reusing it as the scan input.
        dispatch(LiquidKernelId.MARK_ALIVE,
                slot(LiquidKernelId.MARK_ALIVE, particleSet * 2 + velocitySet),
                bindings(null, null, velocityBuffers[velocitySet],
                        null, null, cellCountBuffer, null, null),
                mark, groups(compactElements), 1, 1);
        storageBarrier();
        scanCellCounts(compactElements);

        int outputSet = 1 - particleSet;
        int outputVelocity = 1 - velocitySet;
        // Only slots below the old arena size can hold particles, so only that
        // range of the output is cleared.
        dispatchRange(LiquidKernelId.CLEAR_PARTICLE_OUTPUT,
                slot(LiquidKernelId.CLEAR_PARTICLE_OUTPUT, outputVelocity),
                bindings(null, null, velocityBuffers[outputVelocity],
                        null, null, null, null, null),
                new LiquidShaderParameters().set("uParticleCount", oldParticleCount)
                        .set("uBaseParticle", 0), oldParticleCount);
        // Variant (particleSet * 2 + velocitySet) * 2 + outputSet covers all eight combinations of
        // input and output sets.
        dispatchRange(LiquidKernelId.COMPACT,
                slot(LiquidKernelId.COMPACT, (particleSet * 2 + velocitySet) * 2 + outputSet),
                bindings(positionBuffers[particleSet], previousPositionBuffers[particleSet],
                        velocityBuffers[velocitySet], positionBuffers[outputSet],
                        cellOffsetBuffer, previousPositionBuffers[outputSet],
                        null, velocityBuffers[outputVelocity]),
                new LiquidShaderParameters().set("uParticleCount", oldParticleCount)
                        .set("uBaseParticle", 0),
                oldParticleCount);
        // Later kernels must read the compacted set.
        particleSet = outputSet;
        velocitySet = outputVelocity;
        // Word oldParticleCount of the scanned offsets holds the survivor count; with 10 live
        // particles out of 300000 it reads 10.
        copyBuffer(cellOffsetBuffer, (long) oldParticleCount * Integer.BYTES,
                compactionCountBuffer, 0, Integer.BYTES);
        // Runs MARK_ALIVE again over the same element count on the swapped buffers with a particle
        // count of zero.
        dispatch(LiquidKernelId.MARK_ALIVE,
                slot(LiquidKernelId.MARK_ALIVE, particleSet * 2 + velocitySet),
                bindings(null, null, velocityBuffers[velocitySet],
                        null, null, cellCountBuffer, null, null),
                new LiquidShaderParameters().set("uParticleCount", 0)
                        .set("uElementCount", compactElements),
                groups(compactElements), 1, 1);
        storageBarrier();
        clearUsedGrid();
        // Restarts the 600-step countdown to the next compaction.
        stepsSinceCompaction = 0;
    }

    /**
     * Grows every collider buffer to the rounded size, for example 70000 bytes become 131072; all
     * slots are replaced together because any slot may be bound by a later step.
     */
    private void ensureColliderCapacity(int requiredBytes) {
        if (requiredBytes <= colliderCapacityBytes) {
            return;
        }
        // In-flight steps may still read the old collider buffers, so the GPU is drained and
        // completed slots decoded before they are closed.
        waitIdleForResize();
        collectFinishedInteractions(true);
        colliderCapacityBytes = roundedStorageSize(requiredBytes);
        for (int slot = 0; slot < colliderBuffers.length; slot++) {
            closeBuffer(colliderBuffers[slot]);
            colliderBuffers[slot] = createStorageBuffer(
                    "Physics Liquid Colliders " + slot, colliderCapacityBytes,
                    GpuBuffer.USAGE_COPY_DST, false, false);
        }
        // The new buffers are empty, so every slot must upload again when next used.
        Arrays.fill(uploadedColliderRevisions, -1L);
    }

    private void ensureInteractionBuffers() {
        // All slots are created together, so slot 0 being set means all are.
        if (interactionBuffers[0] != null) {
            return;
        }
        for (int slot = 0; slot < interactionBuffers.length; slot++) {
            interactionBuffers[slot] = createStorageBuffer(
                    "Physics Liquid Interactions " + slot, interactionCapacityBytes,
                    0, false, false);
            interactionReadbackBuffers[slot] = createStorageBuffer(
                    "Physics Liquid Interaction Readback " + slot, interactionCapacityBytes,
                    GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ, true, false);
            // Each slot keeps its own body-ID table, starting empty.
            interactionBodyIds[slot] = new int[0];
        }
    }

    /**
     * Grows every per-particle buffer and recreates the grid and scan buffers for a capacity of at
     * least the requested number of particles, copying the live particles across. Growth starts at
     * 16384 and then at least doubles in 65536-particle steps, capped at 4194304; for example
     * 16384 growing to hold 20000 becomes max(65536, 32768) = 65536.
     */
    private void ensureCapacity(int requested) {
        if (requested <= capacity) {
            return;
        }
        int quantum = 65536;
        long rounded = ((long) requested + quantum - 1L) / quantum * quantum;
        long grown = capacity == 0
                ? Math.max(requested, 16384L)
                : Math.max(rounded, capacity * 2L);
        int wanted = (int) Math.min(4194304L, grown);
        // The old buffers may still be read by submitted work, so the GPU is drained before they
        // are replaced.
        waitIdleForResize();
        collectFinishedInteractions(true);

        long vec4Bytes = (long) wanted * 16;
        GpuBuffer[] newPositions = {
                createStorageBuffer("Physics Liquid Positions A", vec4Bytes,
                        0, false, false),
                createStorageBuffer("Physics Liquid Positions B", vec4Bytes,
                        0, false, false)
        };
        GpuBuffer[] newPrevious = {
                createStorageBuffer("Physics Liquid Previous A", vec4Bytes,
                        0, false, false),
                createStorageBuffer("Physics Liquid Previous B", vec4Bytes,
                        0, false, false)
        };
        GpuBuffer[] newVelocities = {
                createStorageBuffer("Physics Liquid Velocities A", vec4Bytes,
                        0, false, false),
                createStorageBuffer("Physics Liquid Velocities B", vec4Bytes,
                        0, false, false)
        };
        GpuBuffer newLambda = createStorageBuffer("Physics Liquid Lambdas", (long) wanted * Float.BYTES,
                0, false, false);
        GpuBuffer newDelta = createStorageBuffer("Physics Liquid Deltas", vec4Bytes,
                0, false, false);

        // Existing particles are copied into set 0 of the new buffers, which is why particleSet
        // and velocitySet reset to 0 below.
        if (capacity > 0) {
            long copyBytes = (long) particleArenaSize * 16L;
            copyBuffer(positionBuffers[particleSet], 0, newPositions[0], 0, copyBytes);
            copyBuffer(previousPositionBuffers[particleSet], 0, newPrevious[0], 0, copyBytes);
            copyBuffer(velocityBuffers[velocitySet], 0, newVelocities[0], 0, copyBytes);
            storageBarrier();
        }

        // The copies above are recorded in the open batch and still read these buffers, so they
        // are retired for closing after submission instead of closed now.
        retireAll(positionBuffers);
        retireAll(previousPositionBuffers);
        retireAll(velocityBuffers);
        retireBuffer(lambdaBuffer);
        retireBuffer(deltaBuffer);
        retireGridBuffers();

        positionBuffers = newPositions;
        previousPositionBuffers = newPrevious;
        velocityBuffers = newVelocities;
        lambdaBuffer = newLambda;
        deltaBuffer = newDelta;
        particleSet = 0;
        velocitySet = 0;
        // The hash table has a power-of-two size of at least twice the capacity, for example
        // 131072 entries for 65536 particles; multiplyExact throws instead of wrapping on
        // overflow.
        hashCapacity = nextPowerOfTwo(Math.multiplyExact(wanted, 2));
        // One extra scan element holds the total, as in rebuildGrid and compactParticles.
        scanElementCount = wanted + 1;
        scanGroups0 = groups(scanElementCount);
        scanGroups1 = groups(scanGroups0);
        // Three scan levels of 256 handle up to 256 * 256 * 256 elements; the 4194305 elements
        // allowed here need 16385 and then 65 groups, so the check passes.
        if (groups(scanGroups1) != 1) {
            throw new IllegalArgumentException("Liquid capacity exceeds the three-level prefix scan");
        }
        cellCountBuffer = createStorageBuffer("Physics Liquid Cell Counts",
                (long) scanElementCount * Integer.BYTES,
                0, false, false);
        cellOffsetBuffer = createStorageBuffer("Physics Liquid Cell Offsets",
                (long) scanElementCount * Integer.BYTES,
                0, false, false);
        hashEntryBuffer = createStorageBuffer("Physics Liquid Hash Entries",
                (long) hashCapacity * 16L,
                0, false, false);
        cellHashSlotBuffer = createStorageBuffer("Physics Liquid Cell Hash Slots",
                (long) wanted * Integer.BYTES,
                0, false, false);
        gridStateBuffer = createStorageBuffer("Physics Liquid Grid State",
                (long) GRID_STATE_WORDS * Integer.BYTES,
                0, false, false);
        scanSums0Buffer = createStorageBuffer("Physics Liquid Scan Sums 0",
                (long) scanGroups0 * Integer.BYTES, 0, false, false);
        scanOffsets0Buffer = createStorageBuffer("Physics Liquid Scan Offsets 0",
                (long) scanGroups0 * Integer.BYTES, 0, false, false);
        scanSums1Buffer = createStorageBuffer("Physics Liquid Scan Sums 1",
                (long) scanGroups1 * Integer.BYTES, 0, false, false);
        scanOffsets1Buffer = createStorageBuffer("Physics Liquid Scan Offsets 1",
                (long) scanGroups1 * Integer.BYTES, 0, false, false);
        scanTopSumBuffer = createStorageBuffer("Physics Liquid Scan Top", Integer.BYTES,
                0, false, false);
        capacity = wanted;
        // New grid buffers start with undefined contents, so they get a full clear instead of the
        // used-cells clear.
        clearSparseArena();
    }

    /**
     * Clears the whole hash table and cell arrays with uFullReset set, dispatched over the larger
     * of the two; 131072 hash entries and 65537 cells take 512 groups.
     */
    private void clearSparseArena() {
        LiquidShaderParameters parameters = new LiquidShaderParameters()
                .set("uHashCapacity", hashCapacity)
                .set("uCellCapacity", scanElementCount)
                .set("uFullReset", 1);
        // Variant 8 keeps this full clear's descriptor apart from the incremental clear's
        // VARIANT_A.
        dispatch(LiquidKernelId.CLEAR_GRID, slot(LiquidKernelId.CLEAR_GRID, 8),
                bindings(null, null, null, null, hashEntryBuffer, cellCountBuffer,
                        cellHashSlotBuffer, gridStateBuffer), parameters,
                groups(Math.max(hashCapacity, scanElementCount)), 1, 1);
        storageBarrier();
    }

    /**
     * Clears the cells used last time, counts particles per grid cell, prefix-scans the counts
     * into cell offsets and scatters particles into the other buffer set in cell order, then flips
     * both set indices. The lambda, delta and render classification kernels read cellOffsetBuffer
     * and hashEntryBuffer as built here.
     */
    private void rebuildGrid() {
        clearUsedGrid();
        dispatchParticles(LiquidKernelId.COUNT_GRID, slot(LiquidKernelId.COUNT_GRID, particleSet),
                bindings(positionBuffers[particleSet], null, velocityBuffers[velocitySet],
                        null, hashEntryBuffer, cellCountBuffer, cellHashSlotBuffer, gridStateBuffer),
                hashParameters().set("uParticleCount", particleArenaSize).set("uBaseParticle", 0)
                        .set("uCellCapacity", capacity).set("uRecoveryPosition", recoveryPosition()));
        // Particle count plus one, so the offset past the last cell holds the total.
        scanCellCounts(particleArenaSize + 1);
        int outputSet = 1 - particleSet;
        int outputVelocity = 1 - velocitySet;
        dispatchParticles(LiquidKernelId.SCATTER_GRID,
                slot(LiquidKernelId.SCATTER_GRID, particleSet * 2 + velocitySet),
                bindings(positionBuffers[particleSet], previousPositionBuffers[particleSet],
                        velocityBuffers[velocitySet], positionBuffers[outputSet],
                        cellOffsetBuffer, previousPositionBuffers[outputSet],
                        cellCountBuffer, velocityBuffers[outputVelocity]),
                new LiquidShaderParameters().set("uParticleCount", particleArenaSize)
                        .set("uBaseParticle", 0).set("uCellCapacity", capacity));
        particleSet = outputSet;
        velocitySet = outputVelocity;
        // The grid matches the particle order again, so prepareRender may run.
        gridDirtyAfterCompaction = false;
    }

    /**
     * Lets the GPU decide how much of the grid to clear: PREPARE_GRID writes dispatch arguments
     * into gridClearDispatchBuffer from the grid state, and CLEAR_GRID is then launched indirectly
     * from them with uFullReset 0, so no count has to be read back to the CPU.
     */
    private void clearUsedGrid() {
        LiquidShaderParameters prepare = new LiquidShaderParameters();
        dispatch(LiquidKernelId.PREPARE_GRID, slot(LiquidKernelId.PREPARE_GRID, VARIANT_A),
                bindings(null, null, null, null, null, null, gridClearDispatchBuffer, gridStateBuffer),
                prepare, 1, 1, 1);
        // The arguments must be visible as indirect parameters before the indirect dispatch reads
        // them.
        commandBarrier();
        dispatchIndirect(LiquidKernelId.CLEAR_GRID, slot(LiquidKernelId.CLEAR_GRID, VARIANT_A),
                bindings(null, null, null, null, hashEntryBuffer, cellCountBuffer,
                        cellHashSlotBuffer, gridStateBuffer),
                new LiquidShaderParameters().set("uHashCapacity", hashCapacity)
                        .set("uCellCapacity", scanElementCount).set("uFullReset", 0),
                gridClearDispatchBuffer);
        storageBarrier();
    }

    /**
     * Three-level exclusive prefix scan of cellCountBuffer into cellOffsetBuffer in blocks of 256:
     * each block is scanned and its sum stored, the block sums are scanned the same way, then the
     * offsets are added back downward. For 100001 elements that is 391 blocks, then 2, then 1. The
     * level-1 offsets must be added into the level-0 offsets before those are added into the cell
     * offsets.
     */
    private void scanCellCounts(int elementCount) {
        int groups0 = groups(elementCount);
        int groups1 = groups(groups0);
        scanBlocks(cellCountBuffer, cellOffsetBuffer, scanSums0Buffer, elementCount, groups0,
                VARIANT_A);
        scanBlocks(scanSums0Buffer, scanOffsets0Buffer, scanSums1Buffer, groups0, groups1,
                VARIANT_B);
        // The top level fits in one group, and variant 2 gives it its own descriptor slot.
        scanBlocks(scanSums1Buffer, scanOffsets1Buffer, scanTopSumBuffer, groups1, 1,
                2);
        scanAdd(scanOffsets0Buffer, scanOffsets1Buffer, groups0, VARIANT_A);
        scanAdd(cellOffsetBuffer, scanOffsets0Buffer, elementCount, VARIANT_B);
    }

    /**
     * One SCAN_BLOCKS dispatch over groupCount groups, followed by a barrier so the next level
     * reads finished sums.
     */
    private void scanBlocks(GpuBuffer input, GpuBuffer output, GpuBuffer sums,
            int elements, int groupCount, int variant) {
        dispatch(LiquidKernelId.SCAN_BLOCKS, slot(LiquidKernelId.SCAN_BLOCKS, variant),
                bindings(null, null, null, null, input, output, sums, null),
                new LiquidShaderParameters().set("uElementCount", elements), groupCount, 1, 1);
        storageBarrier();
    }

    /**
     * Adds each block's scanned offset to every element of that block, then a barrier.
     */
    private void scanAdd(GpuBuffer target, GpuBuffer offsets, int elements, int variant) {
        dispatch(LiquidKernelId.SCAN_ADD, slot(LiquidKernelId.SCAN_ADD, variant),
                bindings(null, null, null, null, null, target, offsets, null),
                new LiquidShaderParameters().set("uElementCount", elements), groups(elements), 1, 1);
        storageBarrier();
    }

    @Override
    public final void prepareRender(int sphereIndexCount) {
        // After compaction the particles are reordered and the grid cleared, while classification
        // reads the grid buffers, so rendering waits for the next rebuildGrid.
        if (compactionSlot >= 0 || gridDirtyAfterCompaction) {
            return;
        }
        if (!renderDataDirty) {
            return;
        }
        // Asks for one instance per arena slot, capped at 750000.
        ensureRenderCapacity(Math.min(750000,
                Math.max(1, particleArenaSize)));
        beginCommandBatch();
        // Hook for subclasses to order the render buffers before compute writes them; it does
        // nothing by default.
        beforeRenderBufferWrite(renderInstanceBuffer, indirectDrawBuffer);
        LiquidShaderParameters prepare = new LiquidShaderParameters()
                .set("uPrepareOnly", 1)
                .set("uMaxRenderParticles", renderCapacity)
                .set("uIndexCount", sphereIndexCount);
        dispatch(LiquidKernelId.FINALIZE_RENDER, slot(LiquidKernelId.FINALIZE_RENDER, VARIANT_A),
                bindings(null, null, null, null, renderCounterBuffer, indirectDrawBuffer,
                        null, null), prepare, 1, 1, 1);
        storageBarrier();
        if (particleArenaSize > 0) {
            // Roughly one in interiorStride interior particles is kept, and the
            // survivors are weighted by interiorStride.
            int interiorStride = Math.max(1, (particleArenaSize
                    + 200000 - 1)
                    / 200000);
            // Unsigned 32-bit keep threshold for a one-in-interiorStride selection.
            long threshold = 4294967295L / interiorStride;
            LiquidShaderParameters classify = hashParameters()
                    .set("uParticleCount", particleArenaSize)
                    .set("uBaseParticle", 0)
                    .set("uMaxRenderParticles", renderCapacity)
                    .setUnsigned("uInteriorThreshold", (int) threshold)
                    .set("uInteriorWeight", (float) interiorStride)
                    .set("uClassificationMode", 0)
                    .set("uParticleRadius", particleRadius() * 1.62F)
                    .set("uMaxHistoryDistance",
                            1.2F)
                    .set("uShrinkSeconds", shrinkSeconds())
                .set("uLightCoords", 240.0F);
            dispatchParticles(LiquidKernelId.CLASSIFY_RENDER,
                    slot(LiquidKernelId.CLASSIFY_RENDER, particleSet),
                    bindings(positionBuffers[particleSet], renderInstanceBuffer,
                            velocityBuffers[velocitySet], previousPositionBuffers[particleSet],
                            cellOffsetBuffer, hashEntryBuffer, renderCounterBuffer, null), classify);
        }
        dispatch(LiquidKernelId.FINALIZE_RENDER, slot(LiquidKernelId.FINALIZE_RENDER, VARIANT_B),
                bindings(null, null, null, null, renderCounterBuffer, indirectDrawBuffer,
                        null, null), new LiquidShaderParameters()
                        .set("uPrepareOnly", 0)
                        .set("uMaxRenderParticles", renderCapacity)
                        .set("uIndexCount", sphereIndexCount), 1, 1, 1);
        // Orders the compute writes before the draw reads the instance and indirect buffers.
        renderBarrier(renderInstanceBuffer, indirectDrawBuffer);
        finishCommandBatch(null);
        // Stays false until a step, compaction readback or reset marks the data stale again.
        renderDataDirty = false;
    }

    /**
     * Parameters for INTEGRATE: voxel lookup, time step, radius and gravity; gravity is passed as
     * a copy so later setGravity calls cannot alter parameters already built.
     */
    private LiquidShaderParameters integrationParameters(float timeStep) {
        return voxelParameters()
                .set("uParticleCount", particleArenaSize)
                .set("uBaseParticle", 0)
                .set("uColliderCellSize", 2.0F)
                .set("uDt", timeStep)
                .set("uParticleRadius", collisionRadius())
                .set("uShrinkSeconds", shrinkSeconds())
                .set("uGravity", new Vector3f(gravity))
                .set("uRecoveryPosition", recoveryPosition());
    }

    /**
     * Voxel hash lookup values shared by the kernels that collide with voxels, with a probe limit
     * of 96.
     */
    private LiquidShaderParameters voxelParameters() {
        return new LiquidShaderParameters()
                .set("uVoxelCount", voxelCount)
                .set("uVoxelHashMask", voxelHashMask)
                .set("uVoxelProbeLimit", 96)
                .set("uVoxelSize", voxelSize)
                .set("uVoxelOrigin", new Vector3f(voxelOrigin));
    }

    /**
     * Particle grid hash lookup values, with a probe limit of 128 and the cell size equal to the
     * smoothing radius.
     */
    private LiquidShaderParameters hashParameters() {
        return new LiquidShaderParameters()
                .set("uHashMask", hashCapacity - 1)
                .set("uProbeLimit", 128)
                .set("uCellSize", LiquidComputeConfig.smoothingRadius(particleRadius()));
    }

    /**
     * Solver constants derived from the particle radius: the poly6 coefficient 315 / (64 pi h^9)
     * and spiky gradient coefficient -45 / (pi h^6) for smoothing radius h, plus the reciprocal of
     * the poly6 kernel at distance q = 0.3h for the artificial pressure term.
     */
    private LiquidShaderParameters pbfParameters() {
        float radius = particleRadius();
        float smoothing = LiquidComputeConfig.smoothingRadius(radius);
        float poly6 = (float) (315.0 / (64.0 * Math.PI * Math.pow(smoothing, 9.0)));
        float spiky = (float) (-45.0 / (Math.PI * Math.pow(smoothing, 6.0)));
        float q = 0.3F * smoothing;
        // h^2 - q^2 = 0.91 h^2 at q = 0.3h.
        float qTerm = smoothing * smoothing - q * q;
        // The floor of 1.0e-8 keeps the reciprocal finite when the kernel value is tiny.
        float inverseWQ = 1.0F / Math.max(poly6 * qTerm * qTerm * qTerm, 1.0e-8F);
        return hashParameters()
                .set("uParticleCount", particleArenaSize)
                .set("uBaseParticle", 0)
                .set("uSmoothingRadius", smoothing)
                .set("uSmoothingRadius2", smoothing * smoothing)
                .set("uRestDensity", 1000.0F)
                .set("uParticleMass", LiquidComputeConfig.particleMass(radius))
                .set("uPoly6Coeff", poly6)
                .set("uSpikyGradCoeff", spiky)
                .set("uInvWQ", inverseWQ)
                .set("uLambdaEpsilon", LiquidComputeConfig.pbfLambdaEpsilon(radius))
                .set("uLambdaLimit", LiquidComputeConfig.pbfLambdaLimit(radius))
                .set("uArtificialPressure",
                        LiquidComputeConfig.pbfArtificialPressure(radius));
    }

    /**
     * Dispatches over every arena slot; see dispatchRange.
     */
    private void dispatchParticles(LiquidKernelId kernel, int descriptorSlot,
            GpuBuffer[] bindings, LiquidShaderParameters parameters) {
        dispatchRange(kernel, descriptorSlot, bindings, parameters, particleArenaSize);
    }

    /**
     * One thread per element in groups of 256, followed by a storage barrier so the next kernel
     * sees the writes; a count of zero or less records nothing, including no barrier.
     */
    private void dispatchRange(LiquidKernelId kernel, int descriptorSlot,
            GpuBuffer[] bindings, LiquidShaderParameters parameters, int count) {
        if (count <= 0) {
            return;
        }
        dispatch(kernel, descriptorSlot, bindings, parameters, groups(count), 1, 1);
        storageBarrier();
    }

    /**
     * Idempotent, so step and emission helpers can share one open batch.
     */
    private void beginCommandBatch() {
        if (!commandBatchOpen) {
            beginCommands();
            commandBatchOpen = true;
        }
    }

    /**
     * Submits the open batch and closes buffers retired while recording it. The fence is returned
     * only when the caller asked for a host read; otherwise it is closed here and null returned.
     * Returns null without submitting when no batch is open.
     */
    private GpuFence finishCommandBatch(GpuBuffer hostReadBuffer) {
        if (!commandBatchOpen) {
            return null;
        }
        if (hostReadBuffer != null) {
            hostReadBarrier(hostReadBuffer);
        }
        GpuFence fence = submitCommands();
        commandBatchOpen = false;
        closeDeferredBuffers();
        if (hostReadBuffer == null && fence != null) {
            fence.close();
            return null;
        }
        return fence;
    }

    /**
     * Visits all eight slots; with wait set each incomplete fence is given a bounded wait,
     * otherwise slots are only polled.
     */
    private void collectFinishedInteractions(boolean wait) {
        for (int slot = 0; slot < interactionFences.length; slot++) {
            collectInteraction(slot, wait);
        }
    }

    /**
     * Once the slot's fence completes, decodes its interaction results, reads a pending compaction
     * count tied to it, then closes and clears the fence. An incomplete fence leaves the slot
     * untouched for a later call.
     */
    private void collectInteraction(int slot, boolean wait) {
        GpuFence fence = interactionFences[slot];
        if (fence == null) {
            return;
        }
        boolean complete = fence.awaitCompletion(wait ? 1000000L : 0L);
        if (!complete) {
            return;
        }
        if (interactionHasResults[slot]) {
            decodeInteractionBuffer(slot);
            interactionHasResults[slot] = false;
        }
        // The compaction count shares the fence of the step that produced it.
        if (compactionSlot == slot) {
            collectCompactionCount();
            compactionSlot = -1;
        }
        fence.close();
        interactionFences[slot] = null;
    }

    /**
     * Reads the survivor count written by compactParticles and makes it the new arena size,
     * clamped to between 0 and the old size.
     */
    private void collectCompactionCount() {
        try (GpuBufferSlice.MappedView view = compactionCountBuffer.slice(0, Integer.BYTES).map(true, false)) {
            int compactedCount = view.data().order(ByteOrder.nativeOrder()).getInt(0);
            compactedCount = Math.max(0, Math.min(particleArenaSize, compactedCount));
            particleArenaSize = compactedCount;
            int maxParticles = Math.max(1, Math.min(ConfigClient.liquidComputeMaxParticles,
                    4194304));
            // The next emission continues right after the survivors, or wraps to 0 when they fill
            // the budget.
            particleWriteCursor = compactedCount >= maxParticles ? 0 : compactedCount;
            renderDataDirty = true;
        }
    }

    /**
     * Maps the slot's readback copy and turns it into contact events and per-body impulses
     * appended to the pending queues. Each event holds a particle index, three cell ints, three
     * position floats and a collision code.
     */
    private void decodeInteractionBuffer(int slot) {
        int[] bodyIds = interactionBodyIds[slot];
        long bytes = interactionReadbackBytes(slot);
        try (GpuBufferSlice.MappedView view = interactionReadbackBuffers[slot].slice(0, bytes).map(true, false)) {
            ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
            long produced = Integer.toUnsignedLong(data.getInt(0));
            // The header counts every event produced, which may exceed the 65536 stored, so only
            // stored events are read.
            int eventCount = (int) Math.min(produced, 65536L);
            for (int eventIndex = 0; eventIndex < eventCount; eventIndex++) {
                int offset = INTERACTION_HEADER_BYTES + eventIndex * CONTACT_EVENT_BYTES;
                int particleIndex = data.getInt(offset);
                VoxelWorld.Cell cell = new VoxelWorld.Cell(
                        data.getInt(offset + 4), data.getInt(offset + 8), data.getInt(offset + 12));
                Vector3f position = new Vector3f(
                        data.getFloat(offset + 16), data.getFloat(offset + 20), data.getFloat(offset + 24));
                int collisionCode = data.getInt(offset + 28);
                pendingContactEvents.addLast(new LiquidContactEvent(
                        particleIndex, cell, VoxelWorld.VoxelType.fromCollisionCode(collisionCode),
                        position));
            }
            // Each body result holds three linear impulse ints, a contact count at byte 12 and
            // three angular impulse ints from byte 16.
            for (int body = 0; body < bodyIds.length; body++) {
                int offset = (int) RIGID_RESULT_OFFSET + body * RIGID_RESULT_BYTES;
                int contacts = data.getInt(offset + 12);
                // Bodies without contacts produce no impulse entry.
                if (contacts > 0) {
                    // Fixed-point values scaled by 128, the same factor passed as
                    // uRigidImpulseScale; a stored 256 becomes 2.0.
                    Vector3f impulse = new Vector3f(
                            data.getInt(offset) / 128.0F,
                            data.getInt(offset + 4) / 128.0F,
                            data.getInt(offset + 8) / 128.0F);
                    Vector3f angularImpulse = new Vector3f(
                            data.getInt(offset + 16) / 128.0F,
                            data.getInt(offset + 20) / 128.0F,
                            data.getInt(offset + 24) / 128.0F);
                    pendingRigidImpulses.addLast(new LiquidRigidBodyImpulse(
                            bodyIds[body], impulse, angularImpulse, contacts));
                }
            }
        }
    }

    /**
     * The bytes copied and read back for a slot: header and full event area plus one result per
     * body recorded for it.
     */
    private long interactionReadbackBytes(int slot) {
        return RIGID_RESULT_OFFSET
                + (long) interactionBodyIds[slot].length * RIGID_RESULT_BYTES;
    }

    @Override
    public final List<LiquidContactEvent> drainContactEvents() {
        collectFinishedInteractions(false);
        if (pendingContactEvents.isEmpty()) {
            return List.of();
        }
        List<LiquidContactEvent> result = new ArrayList<>(pendingContactEvents);
        pendingContactEvents.clear();
        return List.copyOf(result);
    }

    @Override
    public final List<LiquidRigidBodyImpulse> drainRigidBodyImpulses() {
        collectFinishedInteractions(false);
        if (pendingRigidImpulses.isEmpty()) {
            return List.of();
        }
        List<LiquidRigidBodyImpulse> result = new ArrayList<>(pendingRigidImpulses);
        pendingRigidImpulses.clear();
        return List.copyOf(result);
    }

    @Override
    public final void reset() {
        collectFinishedInteractions(true);
        particleArenaSize = 0;
        particleWriteCursor = 0;
        particleSet = 0;
        velocitySet = 0;
        stepsSinceCompaction = 0;
        compactionSlot = -1;
        gridDirtyAfterCompaction = false;
        queuedSpawnCount = 0;
        queuedSpawns.clear();
        renderDataDirty = true;
    }

    @Override
    public final int particleArenaSize() {
        return particleArenaSize;
    }

    @Override
    public final GpuBuffer renderInstanceBuffer() {
        return renderInstanceBuffer;
    }

    @Override
    public final GpuBuffer indirectDrawBuffer() {
        return indirectDrawBuffer;
    }

    /**
     * Configured particle size clamped to between 0.025 and 0.25.
     */
    private float particleRadius() {
        return Math.max(0.025F,
                Math.min(0.25F,
                        ConfigClient.liquidComputeParticleSize));
    }

    /**
     * Collisions use 72 percent of the particle radius.
     */
    private float collisionRadius() {
        return particleRadius() * 0.72F;
    }

    /**
     * At least 0.05 seconds.
     */
    private float shrinkSeconds() {
        return Math.max(0.05F, ConfigClient.liquidComputeShrinkTime);
    }

    /**
     * Lifetime from the config, never negative.
     */
    private float configuredLifetime() {
        return Math.max(0.0F, (float) ConfigClient.particleLifetimeLiquids);
    }

    /**
     * Lifetime variance from the config, never negative.
     */
    private float lifetimeVariance() {
        return Math.max(0.0F, (float) ConfigClient.particleLifetimeVarianceLiquids);
    }

    private float viscosityHistoryBlend() {
        // The viscosity setting, clamped to at most 0.35.
        return Math.max(0.0F, Math.min(0.35F, ConfigClient.liquidComputeViscosity));
    }

    /**
     * Viscosity 1 gives 0.9985 - 0.012 = 0.9865; at about 8.2 or more the value reaches the 0.9
     * floor.
     */
    private float velocityDamping() {
        // Damping grows slightly with viscosity, clamped to [0.9, 0.9999].
        float viscosity = Math.max(0.0F, ConfigClient.liquidComputeViscosity);
        return Math.max(0.9F, Math.min(0.9999F, 0.9985F - viscosity * 0.012F));
    }

    /**
     * Friction 0.2 gives 0.4; friction 0.6 or more gives 0.
     */
    private float contactTangentialResponse() {
        // Higher friction weakens the tangential component at contacts.
        float friction = Math.max(0.0F, Math.min(1.0F, ConfigClient.liquidComputeFriction));
        return Math.max(0.0F, Math.min(1.0F, 0.6F - friction));
    }

    /**
     * Uses the first queued spawn's first three floats while any spawn is queued, otherwise the
     * position saved at the last emission. Absolute reads leave the queue's position unchanged.
     */
    private Vector3f recoveryPosition() {
        if (queuedSpawnCount > 0) {
            return new Vector3f(queuedSpawns.getFloat(0), queuedSpawns.getFloat(4),
                    queuedSpawns.getFloat(8));
        }
        return new Vector3f(lastSpawnPosition);
    }

    /**
     * For example variant 3 of the kernel with ordinal 2 uses slot 67.
     */
    private static int slot(LiquidKernelId kernel, int variant) {
        return kernel.ordinal() * SLOT_VARIANTS + variant;
    }

    /**
     * Always returns eight bindings; null or missing entries become dummyBuffer and entries past
     * the eighth are ignored.
     */
    private GpuBuffer[] bindings(GpuBuffer... buffers) {
        GpuBuffer[] result = new GpuBuffer[8];
        Arrays.fill(result, dummyBuffer);
        for (int index = 0; index < Math.min(result.length, buffers.length); index++) {
            if (buffers[index] != null) {
                result[index] = buffers[index];
            }
        }
        return result;
    }

    /**
     * Workgroups of 256 rounded up, at least one: 1000 gives 4 and 0 gives 1.
     */
    private static int groups(int count) {
        return Math.max(1,
                (count + 256 - 1) / 256);
    }

    /**
     * Smallest power of two not below the value: 100000 gives 131072, 131072 stays 131072, and
     * values up to 1 give 1.
     */
    private static int nextPowerOfTwo(int value) {
        if (value <= 1) {
            return 1;
        }
        return Integer.highestOneBit(value - 1) << 1;
    }

    /**
     * Rounds up to a multiple of 65536 and rejects results that do not fit in an int.
     */
    private static int roundedStorageSize(long requiredBytes) {
        long rounded = (requiredBytes + STORAGE_GRANULARITY - 1L)
                / STORAGE_GRANULARITY * STORAGE_GRANULARITY;
        if (rounded > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Liquid GPU storage request is too large");
        }
        return (int) rounded;
    }

    /**
     * Closes the grid and scan buffers at once; used only in close, where the GPU has been waited
     * on.
     */
    private void closeGridBuffers() {
        closeBuffer(cellCountBuffer);
        closeBuffer(cellOffsetBuffer);
        closeBuffer(hashEntryBuffer);
        closeBuffer(cellHashSlotBuffer);
        closeBuffer(gridStateBuffer);
        closeBuffer(scanSums0Buffer);
        closeBuffer(scanOffsets0Buffer);
        closeBuffer(scanSums1Buffer);
        closeBuffer(scanOffsets1Buffer);
        closeBuffer(scanTopSumBuffer);
    }

    /**
     * Defers closing the grid and scan buffers until the open batch is submitted.
     */
    private void retireGridBuffers() {
        retireBuffer(cellCountBuffer);
        retireBuffer(cellOffsetBuffer);
        retireBuffer(hashEntryBuffer);
        retireBuffer(cellHashSlotBuffer);
        retireBuffer(gridStateBuffer);
        retireBuffer(scanSums0Buffer);
        retireBuffer(scanOffsets0Buffer);
        retireBuffer(scanSums1Buffer);
        retireBuffer(scanOffsets1Buffer);
        retireBuffer(scanTopSumBuffer);
    }

    private void retireAll(GpuBuffer[] buffers) {
        for (GpuBuffer buffer : buffers) {
            retireBuffer(buffer);
        }
    }

    /**
     * Null or already closed buffers are skipped, so retiring twice is harmless.
     */
    private void retireBuffer(GpuBuffer buffer) {
        if (buffer != null && !buffer.isClosed()) {
            deferredCloseBuffers.add(buffer);
        }
    }

    /**
     * Doubles the instance capacity until it covers the request or hits 750000; 16384 asked for
     * 100000 becomes 131072. The GPU is drained first, so the old buffer is closed at once instead
     * of deferred.
     */
    private void ensureRenderCapacity(int required) {
        if (required <= renderCapacity) {
            return;
        }
        int next = renderCapacity;
        while (next < required && next < 750000) {
            next = Math.min(750000, Math.max(next + 1, next * 2));
        }
        // Nothing to do once the cap is reached.
        if (next <= renderCapacity) {
            return;
        }
        waitIdleForResize();
        collectFinishedInteractions(true);
        GpuBuffer old = renderInstanceBuffer;
        renderInstanceBuffer = createStorageBuffer("Physics Liquid Render Instances",
                next * 32L,
                GpuBuffer.USAGE_UNIFORM_TEXEL_BUFFER, false, false);
        renderCapacity = next;
        closeBuffer(old);
    }

    /**
     * Called right after each submission in finishCommandBatch and at close.
     */
    private void closeDeferredBuffers() {
        for (GpuBuffer buffer : deferredCloseBuffers) {
            closeBuffer(buffer);
        }
        deferredCloseBuffers.clear();
    }

    private static void closeAll(GpuBuffer[] buffers) {
        for (GpuBuffer buffer : buffers) {
            closeBuffer(buffer);
        }
    }

    /**
     * Null or already closed buffers are skipped.
     */
    private static void closeBuffer(GpuBuffer buffer) {
        if (buffer != null && !buffer.isClosed()) {
            buffer.close();
        }
    }

    @Override
    public void close() {
        collectFinishedInteractions(true);
        closeAll(positionBuffers);
        closeAll(previousPositionBuffers);
        closeAll(velocityBuffers);
        closeBuffer(lambdaBuffer);
        closeBuffer(deltaBuffer);
        closeGridBuffers();
        closeBuffer(dummyBuffer);
        closeBuffer(spawnBuffer);
        closeBuffer(voxelHashBuffer);
        closeBuffer(gridClearDispatchBuffer);
        closeBuffer(renderCounterBuffer);
        closeBuffer(renderInstanceBuffer);
        closeBuffer(indirectDrawBuffer);
        closeBuffer(compactionCountBuffer);
        closeAll(colliderBuffers);
        closeAll(interactionBuffers);
        closeAll(interactionReadbackBuffers);
        closeDeferredBuffers();
        MemoryUtil.memFree(queuedSpawns);
        queuedSpawns = null;
    }
}
