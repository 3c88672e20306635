/*
 * Queues liquid particle spawns in a native buffer and, once per update, hands them to a GPU
 * compute backend that is created on first need, along with the voxel world from
 * LiquidVoxelWorldBridge and collision boxes snapshotted from PhysX rigid bodies. Each simulated
 * update steps the backend by a fixed step, then drains contact events, which go to listeners in
 * world coordinates and are merged into ocean ripples, and rigid-body impulses, which are scaled,
 * clamped and applied back to PhysX. Positions are kept relative to the physics world's floating
 * offset. A backend failure drops the backend and all queued spawns, and a later update with new
 * spawns tries to create it again.
 */
package net.draverix.physics.liquid.compute;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.draverix.config.ConfigClient;
import net.draverix.physics.IRigidBody;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.ocean.OceanWorld;
import net.draverix.render.gl.GlStateSnapshot;
import net.draverix.render.gl.GpuBuffer;
import net.draverix.render.gl.GpuDevice;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.physics.PxForceModeEnum;
import physx.physics.PxRigidDynamic;

public final class LiquidComputeSystem implements AutoCloseable {
	/**
	 * Caps how many distinct water-sink cells become ocean ripples in one step; further cells are
	 * dropped.
	 */
	private static final int MAX_WATER_RIPPLES_PER_STEP = 256;

	/**
	 * The backend always advances by 1/40 s, whatever timeStep update receives; timeStep only
	 * drives cooldowns and spawn timers.
	 */
	private static final float FIXED_SIMULATION_STEP = 1.0F / 40.0F;
	/**
	 * Seconds between flow-sound bursts, counted down by the timeStep passed to update.
	 */
	private static final double FLOW_SOUND_INTERVAL = 0.75;
	/**
	 * Volume is (0.6 + scale × 0.4) × configured volume, so 256 queued spawns give scale 0.5 and a
	 * factor of 0.8.
	 */
	private static final float FLOW_SOUND_BASE_VOLUME = 0.6F;
	private static final float FLOW_SOUND_SOURCE_VOLUME = 0.4F;

	/**
	 * Sums the local positions of contacts in one cell so a single ripple lands at their mean.
	 * Each add returns a new record.
	 */
	private record WaterRippleContact(int count, double sumLocalX, double sumLocalY,
			double sumLocalZ) {
		private static WaterRippleContact at(Vector3f position) {
			return new WaterRippleContact(1, position.x, position.y, position.z);
		}

		private WaterRippleContact add(Vector3f position) {
			return new WaterRippleContact(this.count + 1, this.sumLocalX + position.x,
					this.sumLocalY + position.y, this.sumLocalZ + position.z);
		}

		/**
		 * Sums are offset-relative, so the world offset is added back: local x values 1.0 and 2.0
		 * with offset x 100 give 101.5. count is at least 1 by construction.
		 */
		private double x(Vector3d worldOffset) {
			return worldOffset.x + this.sumLocalX / this.count;
		}

		private double y(Vector3d worldOffset) {
			return worldOffset.y + this.sumLocalY / this.count;
		}

		private double z(Vector3d worldOffset) {
			return worldOffset.z + this.sumLocalZ / this.count;
		}
	}

	private final PhysicsWorld world;
	private final LiquidVoxelWorldBridge voxelBridge;
	// 131072 queued spawns of four floats each
	private final ByteBuffer pendingSpawns = MemoryUtil
			.memAlloc(2097152)
			.order(ByteOrder.nativeOrder());
	/**
	 * Maps the id sent to the backend, the body's hashCode, back to the body. It is rebuilt in
	 * every snapshot so that impulses from that step can be routed.
	 */
	private final Map<Integer, IRigidBody> rigidBodyLookup = new HashMap<>();
	private final List<Consumer<LiquidContactEvent>> contactListeners = new ArrayList<>();

	/**
	 * Null until an update finds queued spawns, and null again after any backend failure.
	 */
	private LiquidComputeBackend backend;
	/**
	 * Number of 16-byte records written to pendingSpawns; while there is no backend it is also
	 * reported as the arena size.
	 */
	private int pendingSpawnCount;
	/**
	 * Never drops below zero; particle retirement only happens while it is zero.
	 */
	private int sourceCount;
	private double secondsSinceLastSpawn;
	private double flowSoundCooldown;
	/**
	 * Set by any spawn since the last flush; playFlowSound only plays while it is true.
	 */
	private boolean pendingSoundPositionSet;
	private boolean closed;

	public LiquidComputeSystem(PhysicsWorld world) {
		this.world = world;
		this.voxelBridge = new LiquidVoxelWorldBridge(world);
	}

	/**
	 * When compute is unsupported, liquid physics is switched off in the config and the source is
	 * not counted.
	 */
	public void registerSource(BlockPos position) {
		if (!LiquidComputeSupport.isSupported()) {
			ConfigClient.liquidPhysics = false;
			return;
		}
		this.sourceCount++;
		this.voxelBridge.addSource(position);
	}

	/**
	 * Only lowers the count and leaves the bridge's sources alone; the clamp makes extra calls
	 * harmless.
	 */
	public void unregisterSource() {
		this.sourceCount = Math.max(0, this.sourceCount - 1);
	}

	public void unregisterSource(BlockPos position) {
		this.sourceCount = Math.max(0, this.sourceCount - 1);
		this.voxelBridge.removeSource(position);
	}

	public void invalidateBlock(BlockPos position) {
		this.voxelBridge.invalidate(position);
	}

	public void spawnParticle(double worldX, double worldY, double worldZ) {
		spawnParticle(worldX, worldY, worldZ, 3);
	}

	/**
	 * Silently drops the spawn when closed or when the buffer already holds 131072 records (131072
	 * × 16 bytes = 2097152). The outlet code is clamped to 0..6, so 9 becomes 6 and -1 becomes 0,
	 * and it is stored as a float.
	 */
	public void spawnParticle(double worldX, double worldY, double worldZ,
			int initialVelocityOutletCode) {
		if (this.closed
				|| this.pendingSpawnCount >= 131072) {
			return;
		}
		// The offset is adjusted before it is read, so the positions converted to float stay near
		// the local origin.
		this.world.adjustOffset(worldX, worldY, worldZ);
		Vector3d offset = this.world.getOffset();
		this.pendingSpawns.putFloat((float) (worldX - offset.x))
				.putFloat((float) (worldY - offset.y))
				.putFloat((float) (worldZ - offset.z))
				.putFloat(Math.max(0,
						Math.min(6, initialVelocityOutletCode)));
		this.pendingSoundPositionSet = true;
		this.pendingSpawnCount++;
		this.secondsSinceLastSpawn = 0.0;
		this.voxelBridge.noteSource(BlockPos.containing(worldX, worldY, worldZ));
	}

	/**
	 * The GL state snapshot is taken only when there is a backend or queued work and compute is
	 * supported; the other paths go through updateUnscoped without touching GL state.
	 */
	public void update(float timeStep) {
		if (this.closed || (this.backend == null && this.pendingSpawnCount == 0)
				|| !LiquidComputeSupport.isSupported()) {
			updateUnscoped(timeStep);
			return;
		}
		try (GlStateSnapshot state = new GlStateSnapshot(
				GlStateSnapshot.Profile.LIQUID_COMPUTE)) {
			updateUnscoped(timeStep);
		}
	}

	private void updateUnscoped(float timeStep) {
		if (this.closed) {
			return;
		}
		if (!LiquidComputeSupport.isSupported()) {
			ConfigClient.liquidPhysics = false;
			this.pendingSpawns.clear();
			this.pendingSpawnCount = 0;
			this.pendingSoundPositionSet = false;
			return;
		}

		// The cooldown runs down even when nothing is simulated; a negative timeStep counts as
		// zero.
		this.flowSoundCooldown = Math.max(0.0,
				this.flowSoundCooldown - Math.max(0.0F, timeStep));
		if (this.backend == null && this.pendingSpawnCount == 0) {
			return;
		}
		// If the backend cannot be created, the queued spawns are discarded rather than kept; the
		// next spawn triggers another attempt.
		if (!ensureBackend()) {
			this.pendingSpawns.clear();
			this.pendingSpawnCount = 0;
			this.pendingSoundPositionSet = false;
			return;
		}
		// On failure prepareBackendFrame has already dropped the backend and cleared the queue.
		if (!prepareBackendFrame()) {
			return;
		}

		this.backend.setGravity(this.world.getDynamicsWorld().getGravity());
		this.voxelBridge.updateDynamicRange(timeStep,
				this.pendingSpawnCount > 0 || this.backend.particleArenaSize() > 0);
		if (this.voxelBridge.refreshIfNeeded()) {
			this.backend.setVoxelWorld(this.voxelBridge.voxelWorld());
			this.backend
					.setStaticCollisionBoxes(this.voxelBridge.partialBlockBoxes());
		}
		// While the bridge is not ready, queued spawns stay buffered and no step runs.
		if (!this.voxelBridge.readyForSimulation()) {
			return;
		}
		// This also rebuilds rigidBodyLookup, which applyRigidBodyImpulses reads after the step,
		// so the snapshot must come before the step and the impulses.
		List<DynamicCollisionBox> rigidBodies = snapshotRigidBodies();
		this.backend.setDynamicCollisionBoxes(rigidBodies);

		if (this.pendingSpawnCount > 0) {
			// Plays before the flush because playFlowSound reads pendingSpawnCount and
			// pendingSoundPositionSet, which are reset below.
			playFlowSound();
			// flip sets the limit to the bytes written and the position to zero so the backend
			// reads exactly the queued records; clear then rewinds the buffer for new writes.
			this.pendingSpawns.flip();
			this.backend.enqueueParticles(this.pendingSpawns,
					this.pendingSpawnCount);
			this.pendingSpawns.clear();
			this.pendingSpawnCount = 0;
			this.pendingSoundPositionSet = false;
			this.secondsSinceLastSpawn = 0.0;
		} else {
			this.secondsSinceLastSpawn += timeStep;
		}
		this.backend.step(FIXED_SIMULATION_STEP);

		deliverContactEvents();
		applyRigidBodyImpulses();

		// With a lifetime of 2, variance of 1 and shrink of 0.5, the delay is 4.5 s. After that
		// long without spawns and with no sources, the particles are reset but the backend object
		// is kept.
		double retirementDelay = ConfigClient.particleLifetimeLiquids
				+ ConfigClient.particleLifetimeVarianceLiquids
				+ ConfigClient.liquidComputeShrinkTime + 1.0;
		if (this.sourceCount == 0 && this.secondsSinceLastSpawn > retirementDelay
				&& this.backend.particleArenaSize() != 0) {
			this.backend.reset();
			this.voxelBridge.clearRetainedSources();
		}
	}

	public void prepareRender(int sphereIndexCount) {
		if (this.backend == null || !LiquidComputeSupport.isSupported()) {
			prepareRenderUnscoped(sphereIndexCount);
			return;
		}
		try (GlStateSnapshot state = new GlStateSnapshot(
				GlStateSnapshot.Profile.LIQUID_COMPUTE)) {
			prepareRenderUnscoped(sphereIndexCount);
		}
	}

	/**
	 * prepareBackendFrame may drop the backend, in which case nothing is prepared.
	 */
	private void prepareRenderUnscoped(int sphereIndexCount) {
		if (this.backend == null || !prepareBackendFrame()) {
			return;
		}
		this.backend.prepareRender(sphereIndexCount);
	}

	/**
	 * Prepares the backend for a frame. If that fails, the backend is dropped
	 * together with all pending spawns.
	 */
	private boolean prepareBackendFrame() {
		// Errors thrown while closing are swallowed so that the failure is still reported and the
		// state is still cleared.
		if (this.backend == null) {
			return false;
		}
		try {
			return this.backend.prepareFrame();
		} catch (RuntimeException | LinkageError exception) {
			try {
				this.backend.close();
			} catch (RuntimeException | LinkageError ignored) {
			}
			this.backend = null;
			LiquidComputeSupport.reportInitializationFailure(exception);
			this.pendingSpawns.clear();
			this.pendingSpawnCount = 0;
			this.pendingSoundPositionSet = false;
			return false;
		}
	}

	/**
	 * Queued spawns count as well, whereas hasRenderableParticles also needs a ready backend.
	 */
	public boolean hasParticles() {
		return this.pendingSpawnCount > 0
				|| (this.backend != null && this.backend.particleArenaSize() > 0);
	}

	public boolean hasRenderableParticles() {
		return this.backend != null && this.backend.isReady()
				&& this.backend.particleArenaSize() > 0;
	}

	public int particleArenaSize() {
		return this.backend == null ? this.pendingSpawnCount
				: this.backend.particleArenaSize();
	}

	/**
	 * Null when no backend exists; the same holds for indirectDrawBuffer.
	 */
	public GpuBuffer renderInstanceBuffer() {
		return this.backend == null ? null
				: this.backend.renderInstanceBuffer();
	}

	public GpuBuffer indirectDrawBuffer() {
		return this.backend == null ? null : this.backend.indirectDrawBuffer();
	}

	/**
	 * Null is ignored. Duplicates are kept, and each registration is called once per event.
	 */
	public void addContactListener(Consumer<LiquidContactEvent> listener) {
		if (listener != null) {
			this.contactListeners.add(listener);
		}
	}

	/**
	 * List.remove drops only the first matching registration.
	 */
	public void removeContactListener(Consumer<LiquidContactEvent> listener) {
		this.contactListeners.remove(listener);
	}

	/**
	 * Resets the queue, timers, backend particles and sources but keeps the backend object; it
	 * does not reopen a closed system.
	 */
	public void clear() {
		this.pendingSpawns.clear();
		this.pendingSpawnCount = 0;
		this.secondsSinceLastSpawn = 0.0;
		this.flowSoundCooldown = 0.0;
		this.pendingSoundPositionSet = false;
		if (this.backend != null) {
			this.backend.reset();
		}
		this.sourceCount = 0;
		this.voxelBridge.clearSources();
	}

	private boolean ensureBackend() {
		if (this.backend != null) {
			return true;
		}
		if (!LiquidComputeSupport.isSupported()) {
			return false;
		}
		GpuDevice device = GpuDevice.INSTANCE;
		try {
			this.backend = new GlLiquidComputeBackend(device);
			this.voxelBridge.forceRefresh();
			return true;
		} catch (RuntimeException | LinkageError exception) {
			this.backend = null;
			LiquidComputeSupport.reportInitializationFailure(exception);
			return false;
		}
	}

	/**
	 * Returns at most 16384 boxes, taking regular bodies before world-entity bodies, because the
	 * limit is checked before each append.
	 */
	private List<DynamicCollisionBox> snapshotRigidBodies() {
		List<DynamicCollisionBox> result = new ArrayList<>();
		this.rigidBodyLookup.clear();
		for (IRigidBody body : this.world.getBodies()) {
			if (result.size() >= 16384) {
				break;
			}
			appendRigidBody(result, body);
		}
		for (IRigidBody body : this.world.getWorldEntityBodies()) {
			if (result.size() >= 16384) {
				break;
			}
			appendRigidBody(result, body);
		}
		return result;
	}

	/**
	 * Skips destroyed or non-dynamic bodies, bodies without liquid extents, and bodies whose
	 * center lies outside the voxel region padded by the largest half extent plus 2.
	 */
	private void appendRigidBody(List<DynamicCollisionBox> result,
			IRigidBody body) {
		if (body.isDestroyed()
				|| !(body.getRigidBody() instanceof PxRigidDynamic dynamic)) {
			return;
		}
		// The PxTransform is read from native memory as a quaternion (x, y, z, w) at offsets 0 to
		// 12 and a position at offsets 16 to 24.
		PxTransform pose = dynamic.getGlobalPose();
		long address = pose.getAddress();
		Quaternionf rotation = new Quaternionf(MemoryUtil.memGetFloat(address),
				MemoryUtil.memGetFloat(address + 4L), MemoryUtil.memGetFloat(address + 8L),
				MemoryUtil.memGetFloat(address + 12L)).normalize();
		Vector3f center = new Vector3f(MemoryUtil.memGetFloat(address + 16L),
				MemoryUtil.memGetFloat(address + 20L), MemoryUtil.memGetFloat(address + 24L));
		Vector3f halfExtents = body.getLiquidHalfExtents();
		Vector3f localCenter = body.getLiquidLocalCenter();
		if (halfExtents == null || localCenter == null) {
			return;
		}
		// Shifts the box onto the liquid shape's center, rotated into world orientation, rather
		// than the body origin.
		center.add(rotation.transform(new Vector3f(localCenter)));
		// Half extents of (0.5, 1, 0.25) give a padding of 3.0.
		float interactionPadding = Math.max(halfExtents.x,
				Math.max(halfExtents.y, halfExtents.z)) + 2.0F;
		if (!this.voxelBridge.containsLocalPoint(center, interactionPadding)) {
			return;
		}

		PxVec3 linear = dynamic.getLinearVelocity();
		PxVec3 angular = dynamic.getAngularVelocity();
		Vector3f linearVelocity = readVector(linear);
		Vector3f angularVelocity = readVector(angular);
		int id = body.hashCode();
		// Zero inverse mass makes kinematic or frozen bodies immovable to the liquid; the 0.001
		// floor caps inverse mass at 1000.
		float inverseMass = body.isKinematicOrFrozen() ? 0.0F
				: 1.0F / Math.max(body.getMass(), 0.001F);
		result.add(new DynamicCollisionBox(id, center, halfExtents, rotation,
				linearVelocity, angularVelocity, inverseMass));
		this.rigidBodyLookup.put(id, body);
	}

	/**
	 * With no listeners and no ripples, events are still drained and then discarded.
	 */
	private void deliverContactEvents() {
		OceanWorld oceanWorld = this.world.getOceanWorld();
		boolean createRipples = ConfigClient.oceanRipples && oceanWorld != null;
		if (this.contactListeners.isEmpty() && !createRipples) {
			this.backend.drainContactEvents();
			return;
		}
		Vector3d offset = this.world.getOffset();
		// Cell coordinates shift by the floored offset, while positions use the exact offset.
		int offsetX = (int) Math.floor(offset.x);
		int offsetY = (int) Math.floor(offset.y);
		int offsetZ = (int) Math.floor(offset.z);
		// The copy lets a listener add or remove listeners during delivery.
		List<Consumer<LiquidContactEvent>> listeners = List
				.copyOf(this.contactListeners);
		Map<Long, WaterRippleContact> waterContacts = createRipples
				? new HashMap<>() : null;
		for (LiquidContactEvent event : this.backend.drainContactEvents()) {
			VoxelWorld.Cell localBlock = event.block();
			VoxelWorld.Cell worldBlock = new VoxelWorld.Cell(
					localBlock.x() + offsetX, localBlock.y() + offsetY,
					localBlock.z() + offsetZ);
			LiquidContactEvent worldEvent = new LiquidContactEvent(
					event.particleIndex(), worldBlock, event.blockType(),
					new Vector3f(event.position()).add((float) offset.x,
							(float) offset.y, (float) offset.z));
			// Only WATER_SINK contacts are grouped, keyed by world cell. The local event position
			// is accumulated because WaterRippleContact adds the offset later.
			if (createRipples
					&& event.blockType() == VoxelWorld.VoxelType.WATER_SINK) {
				long blockKey = BlockPos.asLong(worldBlock.x(), worldBlock.y(),
						worldBlock.z());
				WaterRippleContact previous = waterContacts.get(blockKey);
				waterContacts.put(blockKey, previous == null
						? WaterRippleContact.at(event.position())
						: previous.add(event.position()));
			}
			for (Consumer<LiquidContactEvent> listener : listeners) {
				listener.accept(worldEvent);
			}
		}
		if (!createRipples) {
			return;
		}
		// HashMap order decides which cells beyond the 256th are skipped.
		int rippleCount = 0;
		for (Map.Entry<Long, WaterRippleContact> entry : waterContacts.entrySet()) {
			if (rippleCount++ >= MAX_WATER_RIPPLES_PER_STEP) {
				break;
			}
			WaterRippleContact contact = entry.getValue();
			oceanWorld.spawnLiquidSinkRipple(
					contact.count(), contact.x(offset), contact.y(offset),
					contact.z(offset));
		}
	}

	/**
	 * Plays one looping-capable water sound per active source, at the center of that block, with
	 * pitch 0.92 plus 0.16 times a random value, then restarts the cooldown.
	 */
	private void playFlowSound() {
		if (!this.pendingSoundPositionSet || this.flowSoundCooldown > 0.0
				|| ConfigClient.liquidComputeSoundVolume < 0.01F) {
			return;
		}
		List<BlockPos> sources = this.voxelBridge.activeSources();
		if (sources.isEmpty()) {
			return;
		}
		// Reaches 1 at 512 queued spawns and stays capped there.
		float sourceScale = Math.min(1.0F,
				this.pendingSpawnCount / 512.0F);
		float volume = (FLOW_SOUND_BASE_VOLUME
				+ sourceScale * FLOW_SOUND_SOURCE_VOLUME)
				* ConfigClient.liquidComputeSoundVolume;
		for (BlockPos source : sources) {
			float pitch = 0.92F + net.draverix.math.Math.random() * 0.16F;
			this.world.getLevel().playLocalSound(source.getX() + 0.5,
					source.getY() + 0.5, source.getZ() + 0.5,
					SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, volume, pitch,
					true);
		}
		this.flowSoundCooldown = FLOW_SOUND_INTERVAL;
	}

	private void applyRigidBodyImpulses() {
		float configuredCoupling = 1.0F;
		if (configuredCoupling == 0.0F) {
			this.backend.drainRigidBodyImpulses();
			return;
		}
		// With coupling 1, linear impulses are scaled by 0.2 and angular impulses by 0.01.
		float linearCoupling = configuredCoupling * 0.20F;
		float angularCoupling = configuredCoupling * 0.01F;
		// Each PxVec3 is allocated on this stack frame and released when the try block ends.
		try (MemoryStack stack = MemoryStack.stackPush()) {
			for (LiquidRigidBodyImpulse bodyImpulse : this.backend
					.drainRigidBodyImpulses()) {
				// Ids resolve against this step's snapshot; bodies that are missing, non-dynamic
				// or now kinematic are skipped.
				IRigidBody body = this.rigidBodyLookup.get(bodyImpulse.bodyId());
				if (body == null || !(body
						.getRigidBody() instanceof PxRigidDynamic dynamic)
						|| body.isKinematicOrFrozen()) {
					continue;
				}
				Vector3f impulse = new Vector3f(bodyImpulse.impulse())
						.mul(linearCoupling);
				Vector3f angularImpulse = new Vector3f(
						bodyImpulse.angularImpulse()).mul(angularCoupling);
				float mass = Math.max(body.getMass(), 0.001F);
				// The linear impulse is capped at 0.35 × mass, so a 10 kg body receives at most
				// 3.5.
				clampLength(impulse, mass * 0.35F);
				Vector3f halfExtents = body.getLiquidHalfExtents();
				float minimumInertia = minimumBoxInertia(mass, halfExtents);
				// The angular impulse is capped at 4% of the smallest principal inertia of the
				// box.
				clampLength(angularImpulse, minimumInertia * 0.04F);
				if (impulse.lengthSquared() > 1.0e-10F) {
					dynamic.addForce(
							PxVec3.createAt(stack, MemoryStack::nmalloc,
									impulse.x, impulse.y, impulse.z),
							PxForceModeEnum.eIMPULSE, true);
				}
				if (angularImpulse.lengthSquared() > 1.0e-10F) {
					dynamic.addTorque(
							PxVec3.createAt(stack, MemoryStack::nmalloc,
									angularImpulse.x, angularImpulse.y,
									angularImpulse.z),
							PxForceModeEnum.eIMPULSE);
				}
			}
		}
	}

	/**
	 * Reads three consecutive floats from the native PxVec3.
	 */
	private static Vector3f readVector(PxVec3 vector) {
		long address = vector.getAddress();
		return new Vector3f(MemoryUtil.memGetFloat(address), MemoryUtil.memGetFloat(address + 4L),
				MemoryUtil.memGetFloat(address + 8L));
	}

	/**
	 * Scales the vector down to the maximum length and keeps its direction: (3, 4, 0) with a
	 * maximum of 2.5 has length 5, so it is scaled by 0.5 to (1.5, 2, 0).
	 */
	private static void clampLength(Vector3f vector, float maximum) {
		float lengthSquared = vector.lengthSquared();
		if (lengthSquared > maximum * maximum) {
			vector.mul(maximum / (float) Math.sqrt(lengthSquared));
		}
	}

	/**
	 * Solid-box inertia from half extents, m/3 × (h1² + h2²), with each half extent floored at
	 * 0.05. Mass 6 with half extents (1, 0.5, 0.5) gives ix = 1 and iy = iz = 2.5, so the result
	 * is 1. Missing or non-finite extents give mass/6.
	 */
	private static float minimumBoxInertia(float mass, Vector3f halfExtents) {
		if (halfExtents == null || !halfExtents.isFinite()) {
			return mass * (1.0F / 6.0F);
		}
		float hx = Math.max(halfExtents.x, 0.05F);
		float hy = Math.max(halfExtents.y, 0.05F);
		float hz = Math.max(halfExtents.z, 0.05F);
		float factor = mass / 3.0F;
		float ix = factor * (hy * hy + hz * hz);
		float iy = factor * (hx * hx + hz * hz);
		float iz = factor * (hx * hx + hy * hy);
		return Math.max(0.001F, Math.min(ix, Math.min(iy, iz)));
	}

	/**
	 * Idempotent. The backend is closed before the native buffer is freed, and the closed flag
	 * makes later spawns and updates return early.
	 */
	@Override
	public void close() {
		if (this.closed) {
			return;
		}
		this.closed = true;
		if (this.backend != null) {
			this.backend.close();
			this.backend = null;
		}
		MemoryUtil.memFree(this.pendingSpawns);
		this.contactListeners.clear();
		this.rigidBodyLookup.clear();
	}
}
