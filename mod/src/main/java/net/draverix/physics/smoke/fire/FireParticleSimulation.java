/*
 * Simulates client-side fire particles of four kinds (flames, long flames, sparks, slow embers)
 * for three sources: fire blocks near the camera, per-entity mob emitters and per-body physics
 * emitters. Callers post emitter frames into concurrent pending maps, and `update` drains them
 * into per-id state before it advances and spawns particles. On each update `dt` is scaled and
 * capped, block-face emitters are rebuilt and refueled on timers, every pool is advanced, and
 * fractional spawn budgets are turned into new particles. Each particle stores the key of the face
 * that spawned it, which lets per-face counts and face state be looked up again. `fillInstances`
 * packs one pool into a GPU instance buffer and interpolates between the previous and current
 * step.
 */
package net.draverix.physics.smoke.fire;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.smoke.SmokeDomain;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.system.MemoryUtil;

public final class FireParticleSimulation {
	/**
	 * Bytes per particle written by `fillInstances`: 24 floats at offsets 0 to 92, so the
	 * destination must hold at least `pool.size * 96` bytes.
	 */
	public static final int INSTANCE_STRIDE = 96;
	private static final float TAU = (float) (Math.PI * 2.0);
	/**
	 * Multiplies real frame time before the 0.05 cap in `update`. For example, a 16 ms frame
	 * becomes about 0.027 s of simulated time.
	 */
	private static final float EFFECT_SPEED = 1.69F;
	/**
	 * Block-face spawn rates are per face per simulated second, before the particle-amount setting
	 * is applied. At amount 1 and dt 0.05, each face gains exactly 1.0 flame of budget.
	 */
	private static final float FLAME_RATE = 20.0F;
	private static final float SPARK_RATE = 4.0F;
	private static final float EMBER_RATE = 1.2F;
	/**
	 * Mob and physics rates are per emitter cube and are further multiplied by the cube count
	 * (capped at `MAX_MOB_RATE_CUBES`) and by the burn intensity.
	 */
	private static final float MOB_FLAME_RATE = 4.0F;
	private static final float MOB_LONG_FLAME_RATE = 3.0F;
	private static final float MOB_SPARK_RATE = 0.8F;
	private static final float MOB_EMBER_RATE = 0.25F;
	/**
	 * Applied to size only at fill time, for particles carrying flag bit 8.
	 */
	private static final float MOB_FIRE_PARTICLE_SCALE = 1.31F;
	/**
	 * Multiplies the lifetime chosen at init. For example, a 1.5 s mob flame lives about 0.99 s.
	 */
	private static final float MOB_FIRE_PARTICLE_LIFETIME = 0.66F;
	/**
	 * Fade speeds divide the base fade fractions in `adjustableOpacity`. For example, a flame's
	 * fade-in of 0.30 of its life becomes about 0.08.
	 */
	private static final float MOB_FIRE_FADE_IN_SPEED = 3.77F;
	private static final float MOB_FIRE_FADE_OUT_SPEED = 3.55F;
	/**
	 * Lean per block-per-second of horizontal entity speed, clamped to `MOB_MAX_MOTION_LEAN`. For
	 * example, 2 blocks/s gives 0.28.
	 */
	private static final float MOB_MOTION_LEAN = 0.14F;
	private static final float MOB_SPARK_MOTION_LEAN = 0.10F;
	private static final float MOB_MAX_MOTION_LEAN = 0.42F;
	/**
	 * Caps only the multiplier on spawn rates. `drainMobBudget` still cycles through every emitter
	 * in the list.
	 */
	private static final int MAX_MOB_RATE_CUBES = 32;
	/**
	 * A mob or physics state that has not been reposted within this many nanoseconds is dropped
	 * during refresh.
	 */
	private static final long MOB_EMITTER_TIMEOUT_NANOS = 250_000_000L;

	/**
	 * Per-face caps are checked against the face's live counts, and only for block-face spawns
	 * from budgets.
	 */
	private static final int MAX_FLAME_PER_FACE = 43;
	private static final int MAX_SPARK_PER_FACE = 12;
	private static final int MAX_EMBER_PER_FACE = 6;

	/**
	 * Extra distance pushed out along the normal for side faces and downward faces, added to the
	 * per-type normal offset in `placeOnFace`.
	 */
	private static final float SIDE_FACE_EXTRA_OFFSET = 0.18F;
	private static final float DOWN_FACE_EXTRA_OFFSET = 0.26F;
	/**
	 * Distance along the face's unit normal by which mob particles are placed outside their cube.
	 */
	private static final float MOB_SURFACE_OFFSET = 0.12F;
	/**
	 * Light direction, close to unit length. It is used for the facing term and the shadow march
	 * in `computeLightVisibility`.
	 */
	private static final float LIGHT_X = -0.4398F;
	private static final float LIGHT_Y = 0.8307F;
	private static final float LIGHT_Z = 0.3426F;

	/**
	 * A power of two, so `fastSin` can wrap any index with a bit mask.
	 */
	private static final int SIN_TABLE_SIZE = 2048;
	private static final float[] SIN_TABLE = new float[SIN_TABLE_SIZE];

	static {
		// One full period of sine sampled at 2048 evenly spaced angles.
		for (int i = 0; i < SIN_TABLE_SIZE; i++) {
			SIN_TABLE[i] = (float) Math.sin(i * TAU / SIN_TABLE_SIZE);
		}
	}

	private final PhysicsWorld world;

	/**
	 * One struct-of-arrays pool per particle type. `particleCount` sums across all of them.
	 */
	private final EnumMap<FireParticleType, FireParticlePool> pools = new EnumMap<>(FireParticleType.class);
	/**
	 * Live block-face emitters by key. Particles look up their owner here to read convection,
	 * decrement counts and inherit soul fire.
	 */
	private final Object2ObjectOpenHashMap<FireFaceKey, FireFace> emitters = new Object2ObjectOpenHashMap<>();
	/**
	 * Same faces as the values of `emitters`, kept as a list for indexed iteration; both are
	 * replaced together in `rebuildEmitters`.
	 */
	private final ObjectArrayList<FireFace> emitterList = new ObjectArrayList<>();
	/**
	 * Per-update cache of solid tests: 1 means solid, 0 means open. It is cleared just before the
	 * pools advance, so the emitter refresh earlier in the same update reads entries left by the
	 * previous update.
	 */
	private final Long2ByteOpenHashMap solidCache = new Long2ByteOpenHashMap();
	/**
	 * Shared mutable position, reused by the rebuild scan and by `isSolid` to avoid allocating.
	 */
	private final BlockPos.MutableBlockPos lookupPos = new BlockPos.MutableBlockPos();
	/**
	 * The newest frame per entity id wins, because `put` replaces any frame not yet drained.
	 */
	private final Map<Integer, MobEmitterFrame> pendingMobEmitters = new ConcurrentHashMap<>();
	private final Map<Integer, MobEmitterState> mobEmitters = new HashMap<>();
	private final Map<Integer, MobEmitterFrame> pendingPhysicsEmitters = new ConcurrentHashMap<>();
	private final Map<Integer, MobEmitterState> physicsEmitters = new HashMap<>();
	/**
	 * Output of `placeOnMobCube`: indices 0 to 2 hold the spawn position and 3 to 5 hold the unit
	 * face normal.
	 */
	private final double[] mobSpawnScratch = new double[6];

	/**
	 * Starts true so the first enabled update builds emitters immediately.
	 */
	private boolean emittersDirty = true;
	/**
	 * Incremented once per spawned particle. Each particle's seed feeds every `random(seed, salt)`
	 * call made during its init.
	 */
	private int nextSeed = 3273385;
	/**
	 * Kept one step behind `simulationTime` so `renderTime` can interpolate within the current
	 * step.
	 */
	private float previousSimulationTime;
	private float simulationTime;
	/**
	 * Both timers accumulate simulated `dt` and are reset when their work runs in `update`.
	 */
	private float emitterRefreshTimer;
	private float fuelRefreshTimer;
	/**
	 * Let `update` detect on/off transitions and clear stale particles once instead of every
	 * frame.
	 */
	private boolean enabledLastFrame;
	private boolean blockFireEnabledLastFrame;

	public FireParticleSimulation(PhysicsWorld world) {
		this.world = world;

		for (FireParticleType type : FireParticleType.values()) {
			this.pools.put(type, new FireParticlePool(type));
		}

		// `-1` marks a position not yet cached, which is how `isSolid` tells misses apart from the
		// stored 0 and 1.
		this.solidCache.defaultReturnValue((byte) -1);
	}

	public void markEmittersDirty() {
		this.emittersDirty = true;
	}

	/**
	 * Ignored for negative ids or when mob fire is off. Posting an empty list removes that
	 * entity's state on the next refresh. The list is copied, so later changes by the caller do
	 * not reach the simulation.
	 */
	public void updateMobEmitters(int entityId, List<MobFireEmitter> emitters, double entityX, double entityY, double entityZ) {
		if (entityId < 0 || !ConfigClient.areMobFireVfxEnabled()) {
			return;
		}
		this.pendingMobEmitters.put(entityId, new MobEmitterFrame(List.copyOf(emitters), entityX, entityY, entityZ, System.nanoTime(), false, 1.0F));
	}

	/**
	 * Gated by the block-fire setting, not the mob setting. Burn intensity is clamped to [0, 1]
	 * before it is stored.
	 */
	public void updatePhysicsEmitter(int bodyId, List<MobFireEmitter> emitters, double entityX, double entityY, double entityZ, boolean soulFire, float burnIntensity) {
		if (!ConfigClient.areFireVfxEnabled()) {
			return;
		}
		this.pendingPhysicsEmitters.put(bodyId, new MobEmitterFrame(List.copyOf(emitters), entityX, entityY, entityZ, System.nanoTime(), soulFire, clamp(burnIntensity, 0.0F, 1.0F)));
	}

	/**
	 * Removes both the pending frame and the live state, so the body stops spawning at once
	 * instead of waiting for the timeout.
	 */
	public void removePhysicsEmitter(int bodyId) {
		this.pendingPhysicsEmitters.remove(bodyId);
		this.physicsEmitters.remove(bodyId);
	}

	/**
	 * Runs each frame in a fixed order: handle toggles, drain pending frames, rebuild and refuel
	 * faces, advance every pool, then spawn. Spawning after the advance means new particles first
	 * move on the next update.
	 */
	public void update(double deltaSeconds, Long2ObjectMap<LongSet> loadedColumns) {
		boolean blockFireEnabled = ConfigClient.areFireVfxEnabled();
		boolean mobFireEnabled = ConfigClient.areMobFireVfxEnabled();
		// With both effects off, pending and live emitters are dropped every call, but particles
		// are cleared only on the first disabled frame.
		if (!blockFireEnabled && !mobFireEnabled) {
			this.clearMobEmitters();
			this.clearPhysicsEmitters();
			if (this.enabledLastFrame) {
				this.clearParticles();
			}
			this.enabledLastFrame = false;
			this.blockFireEnabledLastFrame = false;
			return;
		}

		// On the transition back to enabled, stale particles and faces are discarded and a rebuild
		// is forced.
		if (!this.enabledLastFrame) {
			this.clearParticles();
			this.emitters.clear();
			this.emitterList.clear();
			this.markEmittersDirty();
			this.enabledLastFrame = true;
		}

		if (!(this.world.getLevel() instanceof ClientLevel level)) {
			return;
		}

		// The cap of 0.05 keeps a long stall from moving particles far in one step. A zero or
		// negative frame leaves all state, including `previousSimulationTime`, untouched.
		float dt = Math.min((float) deltaSeconds * EFFECT_SPEED, 0.05F);
		if (dt <= 0.0F) {
			return;
		}

		// `previousSimulationTime` must be captured before the advance so `renderTime`
		// interpolates across this step.
		this.previousSimulationTime = this.simulationTime;
		this.simulationTime += dt;
		this.emitterRefreshTimer += dt;
		this.fuelRefreshTimer += dt;

		if (mobFireEnabled) {
			this.refreshMobEmitters();
		} else {
			this.clearMobEmitters();
		}

		if (blockFireEnabled) {
			this.refreshPhysicsEmitters();
			// Rebuilds when marked dirty or after 0.5 simulated seconds, whichever comes first.
			if (this.emittersDirty || this.emitterRefreshTimer >= 0.5F) {
				this.rebuildEmitters(level, loadedColumns);
				this.emittersDirty = false;
				this.emitterRefreshTimer = 0.0F;
			}

			// Fuel refresh runs every 0.2 simulated seconds and passes the whole accumulated
			// interval as its `dt`, so the exponential blend stays rate-correct.
			if (this.fuelRefreshTimer >= 0.2F) {
				float fuelDt = this.fuelRefreshTimer;
				this.fuelRefreshTimer = 0.0F;
				for (int i = 0; i < this.emitterList.size(); i++) {
					this.updateFuelAndTemperature(level, this.emitterList.get(i), fuelDt);
				}
			}
		} else if (this.blockFireEnabledLastFrame) {
			// Block fire was just switched off while mob fire stays on. All pools are cleared, mob
			// particles included, and faces are dropped so a later re-enable rebuilds them.
			this.clearParticles();
			this.emitters.clear();
			this.emitterList.clear();
			this.markEmittersDirty();
		}

		if (!blockFireEnabled) {
			this.clearPhysicsEmitters();
		}

		// Cleared before the pools advance so collision tests during this step see current blocks.
		this.solidCache.clear();
		for (FireParticlePool pool : this.pools.values()) {
			this.updatePool(level, pool, dt);
		}

		// Face and physics budgets only accrue while block fire is enabled; mob budgets only while
		// mob fire is enabled.
		if (blockFireEnabled) {
			this.spawnFromBudgets(level, dt);
			this.spawnPhysicsFromBudgets(level, dt);
		}
		if (mobFireEnabled) {
			this.spawnMobFromBudgets(level, dt);
		}
		this.blockFireEnabledLastFrame = blockFireEnabled;
	}

	/**
	 * Besides emptying the pools, this zeroes each face's live counts and carried budget
	 * fractions, so the per-face caps match the now-empty pools.
	 */
	public void clearParticles() {
		for (FireParticlePool pool : this.pools.values()) {
			pool.clear();
		}

		for (FireFace face : this.emitterList) {
			face.flameCount = 0;
			face.longFlameCount = 0;
			face.sparkCount = 0;
			face.emberCount = 0;
			face.flameRemainder = 0.0F;
			face.longFlameRemainder = 0.0F;
			face.sparkRemainder = 0.0F;
			face.emberRemainder = 0.0F;
		}
	}

	/**
	 * Full reset. With `enabledLastFrame` false, the next enabled `update` repeats the startup
	 * clear and rebuild.
	 */
	public void clearFire() {
		this.clearParticles();
		this.clearMobEmitters();
		this.clearPhysicsEmitters();
		this.emitters.clear();
		this.emitterList.clear();
		this.markEmittersDirty();
		this.enabledLastFrame = false;
		this.blockFireEnabledLastFrame = false;
	}

	/**
	 * Called by `canSpawn` before every spawn, so the global limit covers block, mob and physics
	 * particles together.
	 */
	public int particleCount() {
		int count = 0;
		for (FireParticlePool pool : this.pools.values()) {
			count += pool.size;
		}
		return count;
	}

	public int particleCount(FireParticleType type) {
		return this.pools.get(type).size;
	}

	public float time() {
		return this.simulationTime;
	}

	/**
	 * `renderPercent` is clamped to [0, 1] before blending.
	 */
	public float renderTime(float renderPercent) {
		return lerp(this.previousSimulationTime, this.simulationTime, clamp(renderPercent, 0.0F, 1.0F));
	}

	public float renderPercent() {
		return clamp((float) this.world.getRenderPercent(), 0.0F, 1.0F);
	}

	FireParticlePool pool(FireParticleType type) {
		return this.pools.get(type);
	}

	/**
	 * Writes one 96-byte record per live particle, starting at `address`, and returns the count
	 * written. Positions are relative to the camera. Position, frame, alpha and velocity are
	 * blended between the previous and current step, and the mob scale is baked into size. Flags
	 * are stored as a float, and the last slot holds the type's shader id.
	 */
	public int fillInstances(FireParticleType type, Vec3 cameraPosition, float renderPercent, long address) {
		FireParticlePool pool = this.pools.get(type);
		float partial = clamp(renderPercent, 0.0F, 1.0F);
		for (int i = 0; i < pool.size; i++) {
			// Subtracting the camera in double before narrowing to float keeps precision for
			// particles far from the world origin.
			float px = (float) (lerp(pool.previousX[i], pool.x[i], partial) - cameraPosition.x);
			float py = (float) (lerp(pool.previousY[i], pool.y[i], partial) - cameraPosition.y);
			float pz = (float) (lerp(pool.previousZ[i], pool.z[i], partial) - cameraPosition.z);
			float particleScale = (pool.flags[i] & 8) != 0 ? MOB_FIRE_PARTICLE_SCALE : 1.0F;
			MemoryUtil.memPutFloat(address, px);
			MemoryUtil.memPutFloat(address + 4L, py);
			MemoryUtil.memPutFloat(address + 8L, pz);
			MemoryUtil.memPutFloat(address + 12L, pool.sizeX[i] * particleScale);
			MemoryUtil.memPutFloat(address + 16L, pool.sizeY[i] * particleScale);
			MemoryUtil.memPutFloat(address + 20L, lerp(pool.previousFrame[i], pool.frame[i], partial));
			MemoryUtil.memPutFloat(address + 24L, lerp(pool.previousAlpha[i], pool.alpha[i], partial));
			MemoryUtil.memPutFloat(address + 28L, pool.rotation[i]);
			MemoryUtil.memPutFloat(address + 32L, pool.noiseOffset[i]);
			MemoryUtil.memPutFloat(address + 36L, pool.selfShadow[i]);
			MemoryUtil.memPutFloat(address + 40L, lerp(pool.previousVelocityX[i], pool.velocityX[i], partial));
			MemoryUtil.memPutFloat(address + 44L, lerp(pool.previousVelocityY[i], pool.velocityY[i], partial));
			MemoryUtil.memPutFloat(address + 48L, lerp(pool.previousVelocityZ[i], pool.velocityZ[i], partial));
			MemoryUtil.memPutFloat(address + 52L, pool.axisYx[i]);
			MemoryUtil.memPutFloat(address + 56L, pool.axisYy[i]);
			MemoryUtil.memPutFloat(address + 60L, pool.axisYz[i]);
			MemoryUtil.memPutFloat(address + 64L, pool.pivotY[i]);
			// Bit 8 is dropped here because its effect is already applied to size. Bit 4, soul
			// fire, is kept and may also be set from the owner face.
			int particleFlags = pool.flags[i] & ~0xc;
			if ((pool.flags[i] & 4) != 0) {
				particleFlags |= 4;
			}
			// A face that was rebuilt as soul fire turns its particles soul-colored on the next
			// fill, even those spawned before the change.
			FireFace ownerFace = this.emitters.get(pool.owner[i]);
			if (ownerFace != null && ownerFace.soulFire) {
				particleFlags |= 4;
			}
			MemoryUtil.memPutFloat(address + 68L, particleFlags);
			MemoryUtil.memPutFloat(address + 72L, pool.fuel[i]);
			MemoryUtil.memPutFloat(address + 76L, pool.temperature[i]);
			MemoryUtil.memPutFloat(address + 80L, pool.normalX[i]);
			MemoryUtil.memPutFloat(address + 84L, pool.normalY[i]);
			MemoryUtil.memPutFloat(address + 88L, pool.normalZ[i]);
			MemoryUtil.memPutFloat(address + 92L, type.shaderId());
			address += INSTANCE_STRIDE;
		}
		return pool.size;
	}

	/**
	 * Scans loaded fire blocks within range of the camera and builds a fresh key-to-face map. An
	 * existing face is reused when its key reappears, so its counts and fuel survive. Faces not
	 * found in this scan are dropped, and only newly created faces are warm-started.
	 */
	private void rebuildEmitters(ClientLevel level, Long2ObjectMap<LongSet> loadedColumns) {
		Object2ObjectOpenHashMap<FireFaceKey, FireFace> rebuilt = new Object2ObjectOpenHashMap<>();
		ObjectArrayList<FireFace> newFaces = new ObjectArrayList<>();
		Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
		// Range is the smoke physics range, at least 8, plus 4 blocks. For example, a range
		// setting of 16 gives 20 blocks, or 400 squared.
		double range = Math.max(8.0, ConfigClient.smokePhysicsRange) + 4.0;
		double rangeSquared = range * range;

		for (Long2ObjectMap.Entry<LongSet> entry : loadedColumns.long2ObjectEntrySet()) {
			int chunkX = SectionPos.x(entry.getLongKey());
			int chunkZ = SectionPos.z(entry.getLongKey());
			double chunkCenterX = chunkX * 16.0 + 8.0;
			double chunkCenterZ = chunkZ * 16.0 + 8.0;
			double dx = chunkCenterX - camera.x;
			double dz = chunkCenterZ - camera.z;
			// Coarse chunk cull on the chunk center, with 512 of slack added to the squared range.
			// At range 20 a column is skipped when its center is more than about 30.2 blocks away
			// horizontally.
			if ((dx * dx) + (dz * dz) > rangeSquared + 512.0) {
				continue;
			}
			LongIterator iterator = entry.getValue().iterator();
			while (iterator.hasNext()) {
				long packed = iterator.nextLong();
				// Packed positions hold chunk-local x and z, so the chunk origin is added back; y
				// is already absolute.
				int x = BlockPos.getX(packed) + chunkX * 16;
				int y = BlockPos.getY(packed);
				int z = BlockPos.getZ(packed) + chunkZ * 16;
				if (camera.distanceToSqr(x + 0.5, y + 0.5, z + 0.5) > rangeSquared) {
					continue;
				}

				BlockState state = level.getBlockState(this.lookupPos.set(x, y, z));
				if (!SmokeDomain.isFire(state)) {
					continue;
				}

				boolean soulFire = SmokeDomain.isSoulFire(state);
				boolean foundFace = false;

				// Each true side property yields a face attached to that neighbour, with its
				// normal pointing away from it. For example, UP yields a downward-facing emitter
				// under the block above.
				if (state.hasProperty(BlockStateProperties.UP) && state.getValue(BlockStateProperties.UP)) {
					foundFace |= this.addAttachedEmitter(rebuilt, newFaces, x, y, z, Direction.UP, soulFire);
				}
				if (state.hasProperty(BlockStateProperties.NORTH) && state.getValue(BlockStateProperties.NORTH)) {
					foundFace |= this.addAttachedEmitter(rebuilt, newFaces, x, y, z, Direction.NORTH, soulFire);
				}
				if (state.hasProperty(BlockStateProperties.SOUTH) && state.getValue(BlockStateProperties.SOUTH)) {
					foundFace |= this.addAttachedEmitter(rebuilt, newFaces, x, y, z, Direction.SOUTH, soulFire);
				}
				if (state.hasProperty(BlockStateProperties.WEST) && state.getValue(BlockStateProperties.WEST)) {
					foundFace |= this.addAttachedEmitter(rebuilt, newFaces, x, y, z, Direction.WEST, soulFire);
				}
				if (state.hasProperty(BlockStateProperties.EAST) && state.getValue(BlockStateProperties.EAST)) {
					foundFace |= this.addAttachedEmitter(rebuilt, newFaces, x, y, z, Direction.EAST, soulFire);
				}

				// Fire with no attached side property is treated as floor fire: one upward face
				// just above the block's bottom.
				if (!foundFace) {
					this.addEmitter(rebuilt, newFaces, x, y, z, Direction.UP, x + 0.5, y + 0.03, z + 0.5, soulFire);
				}
			}
		}

		this.emitters.clear();
		this.emitters.putAll(rebuilt);
		this.emitterList.clear();
		this.emitterList.addAll(rebuilt.values());
		// Warm start runs after the maps are swapped in, so the new faces are already resolvable
		// as owners.
		for (FireFace face : newFaces) {
			this.warmStartFace(level, face);
		}
	}

	/**
	 * Places the face center 0.48 toward the supporting neighbour. For example, support to the
	 * EAST puts the center at x + 0.98 with a WEST normal.
	 */
	private boolean addAttachedEmitter(Object2ObjectOpenHashMap<FireFaceKey, FireFace> rebuilt, ObjectArrayList<FireFace> newFaces, int x, int y, int z, Direction supportDirection, boolean soulFire) {
		Direction normal = supportDirection.getOpposite();
		double centerX = x + 0.5 + supportDirection.getStepX() * 0.48;
		double centerY = y + 0.5 + supportDirection.getStepY() * 0.48;
		double centerZ = z + 0.5 + supportDirection.getStepZ() * 0.48;
		return this.addEmitter(rebuilt, newFaces, x, y, z, normal, centerX, centerY, centerZ, soulFire);
	}

	/**
	 * Always returns true. For an existing key, only the soul-fire state is refreshed; the rest of
	 * the face's state is kept.
	 */
	private boolean addEmitter(Object2ObjectOpenHashMap<FireFaceKey, FireFace> rebuilt, ObjectArrayList<FireFace> newFaces, int x, int y, int z, Direction normal, double centerX, double centerY, double centerZ, boolean soulFire) {
		FireFaceKey key = new FireFaceKey(BlockPos.asLong(x, y, z), normal);
		FireFace face = this.emitters.get(key);
		if (face == null) {
			face = new FireFace(key, x, y, z, normal, centerX, centerY, centerZ, soulFire);
			newFaces.add(face);
		} else {
			face.soulFire = soulFire;
		}
		rebuilt.put(key, face);
		return true;
	}

	/**
	 * Gives a new face an immediate body of flame instead of ramping up from nothing. A fuel
	 * update with `dt` 1.0 blends about 91% of the way to the target fuel. At amount 1 this spawns
	 * 16, 16, 3 and 1 particles, limited only by the global cap, not the per-face caps.
	 */
	private void warmStartFace(ClientLevel level, FireFace face) {
		this.updateFuelAndTemperature(level, face, 1.0F);

		float amount = clamp(ConfigClient.fireParticleAmount, 0.0F, 4.0F);
		this.spawnMany(level, face, FireParticleType.FLAMES, Math.round(16.0F * amount));
		this.spawnMany(level, face, FireParticleType.FLAMES_LONG, Math.round(16.0F * amount));
		this.spawnMany(level, face, FireParticleType.SPARKS, Math.round(3.0F * amount));
		this.spawnMany(level, face, FireParticleType.SLOW_EMBERS, Math.round(1.0F * amount));
	}

	private void spawnMany(ClientLevel level, FireFace face, FireParticleType type, int count) {
		for (int i = 0; i < count && this.canSpawn(); i++) {
			this.spawn(level, face, type);
		}
	}

	/**
	 * Adds per-face budgets scaled by amount and `dt`, spawns their whole parts, and carries the
	 * fractions forward. For example, at amount 1 and `dt` 0.027 each frame adds 0.54 flames, so
	 * every second frame spawns one and carries about 0.08.
	 */
	private void spawnFromBudgets(ClientLevel level, float dt) {
		float amount = clamp(ConfigClient.fireParticleAmount, 0.0F, 4.0F);
		for (int i = 0; i < this.emitterList.size(); i++) {
			FireFace face = this.emitterList.get(i);
			// A fixed phase per face position and normal, so neighbouring faces sway out of step.
			// The same phase formula drives breathing in `updateFuelAndTemperature`.
			float emitterPhase = face.blockX * 0.73F + face.blockY * 1.17F + face.blockZ * 0.43F + face.normal.ordinal() * 1.91F;
			// Two slow sine waves per axis give a horizontal drift of up to about 0.3, which
			// `advanceFlame` mixes into flame targets.
			face.convectionX = fastSin(this.simulationTime * 0.78F + emitterPhase) * 0.20F
					+ fastSin(this.simulationTime * 0.31F + emitterPhase * 1.77F) * 0.10F;
			face.convectionZ = fastSin(this.simulationTime * 0.69F + emitterPhase * 1.37F) * 0.20F
					+ fastSin(this.simulationTime * 0.27F + emitterPhase * 0.63F) * 0.10F;

			face.flameRemainder += FLAME_RATE * amount * dt;
			face.longFlameRemainder += FLAME_RATE * amount * dt;
			face.sparkRemainder += SPARK_RATE * amount * dt;
			face.emberRemainder += EMBER_RATE * amount * dt;

			this.drainBudget(level, face, FireParticleType.FLAMES, MAX_FLAME_PER_FACE, face.flameRemainder);
			// Only the fraction survives, so spawns that were cut off by a cap are dropped, not
			// deferred.
			face.flameRemainder -= (int) face.flameRemainder;

			this.drainBudget(level, face, FireParticleType.FLAMES_LONG, MAX_FLAME_PER_FACE, face.longFlameRemainder);
			face.longFlameRemainder -= (int) face.longFlameRemainder;

			this.drainBudget(level, face, FireParticleType.SPARKS, MAX_SPARK_PER_FACE, face.sparkRemainder);
			face.sparkRemainder -= (int) face.sparkRemainder;

			this.drainBudget(level, face, FireParticleType.SLOW_EMBERS, MAX_EMBER_PER_FACE, face.emberRemainder);
			face.emberRemainder -= (int) face.emberRemainder;
		}
	}

	/**
	 * Drains pending frames into live state, then drops states whose last frame is older than the
	 * timeout. `remove(key, frame)` succeeds only if no newer frame replaced this one during the
	 * loop; a newer frame stays pending for the next update.
	 */
	private void refreshMobEmitters() {
		long now = System.nanoTime();
		this.pendingMobEmitters.forEach((entityId, frame) -> {
			if (this.pendingMobEmitters.remove(entityId, frame)) {
				if (frame.emitters.isEmpty()) {
					this.mobEmitters.remove(entityId);
					return;
				}
				// Motion is estimated before the state's stored position and timestamp are
				// overwritten by this frame.
				MobEmitterState state = this.mobEmitters.computeIfAbsent(entityId, ignored -> new MobEmitterState());
				this.updateMobMotion(state, frame);
				state.emitters = frame.emitters;
				state.soulFire = frame.soulFire;
				state.burnIntensity = frame.burnIntensity;
				state.lastSeenNanos = frame.seenNanos;
			}
		});
		// Staleness is measured from the time the frame was posted, not the time it was drained.
		Iterator<MobEmitterState> iterator = this.mobEmitters.values().iterator();
		while (iterator.hasNext()) {
			MobEmitterState state = iterator.next();
			if (now - state.lastSeenNanos > MOB_EMITTER_TIMEOUT_NANOS) {
				iterator.remove();
			}
		}
	}

	private void clearMobEmitters() {
		this.pendingMobEmitters.clear();
		this.mobEmitters.clear();
	}

	/**
	 * Same drain-and-timeout flow as for mobs, except a new body's budgets and emitter index are
	 * first seeded from its id.
	 */
	private void refreshPhysicsEmitters() {
		long now = System.nanoTime();
		this.pendingPhysicsEmitters.forEach((bodyId, frame) -> {
			if (this.pendingPhysicsEmitters.remove(bodyId, frame)) {
				if (frame.emitters.isEmpty()) {
					this.physicsEmitters.remove(bodyId);
					return;
				}
				MobEmitterState state = this.physicsEmitters.computeIfAbsent(bodyId, ignored -> new MobEmitterState());
				this.seedPhysicsEmitterState(state, bodyId);
				this.updateMobMotion(state, frame);
				state.emitters = frame.emitters;
				state.soulFire = frame.soulFire;
				state.burnIntensity = frame.burnIntensity;
				state.lastSeenNanos = frame.seenNanos;
			}
		});
		Iterator<MobEmitterState> iterator = this.physicsEmitters.values().iterator();
		while (iterator.hasNext()) {
			MobEmitterState state = iterator.next();
			if (now - state.lastSeenNanos > MOB_EMITTER_TIMEOUT_NANOS) {
				iterator.remove();
			}
		}
	}

	private void clearPhysicsEmitters() {
		this.pendingPhysicsEmitters.clear();
		this.physicsEmitters.clear();
	}

	/**
	 * Runs once per state. Each budget starts at a different fraction in [0, 1) derived from the
	 * body id, and the round-robin index starts in 0..1023, so bodies posted together do not spawn
	 * in lockstep.
	 */
	private void seedPhysicsEmitterState(MobEmitterState state, int bodyId) {
		if (state.phaseSeeded) {
			return;
		}
		state.flameRemainder = emitterPhase(bodyId, 0x19A7);
		state.longFlameRemainder = emitterPhase(bodyId, 0x52D3);
		state.sparkRemainder = emitterPhase(bodyId, 0x8C41);
		state.emberRemainder = emitterPhase(bodyId, 0xD6B5);
		state.nextEmitter = Math.floorMod(mixEmitterSeed(bodyId), 1024);
		state.phaseSeeded = true;
	}

	/**
	 * Estimates entity velocity from consecutive frames, clamped to ±8 blocks/s per axis and
	 * smoothed. For example, 0.5 blocks in 0.05 s targets 10, clamped to 8. The blend is
	 * clamp(0.6, 0.18, 0.60) = 0.6, so motion moves from 0 to 4.8. Gaps outside (0.001, 0.25] s
	 * keep the old motion but still store the new position. The first frame sets motion to zero.
	 */
	private void updateMobMotion(MobEmitterState state, MobEmitterFrame frame) {
		if (state.positionNanos != 0L) {
			double seconds = (frame.seenNanos - state.positionNanos) * 1.0E-9;
			if (seconds > 0.001 && seconds <= 0.25) {
				float targetX = clamp((float) ((frame.entityX - state.entityX) / seconds), -8.0F, 8.0F);
				float targetY = clamp((float) ((frame.entityY - state.entityY) / seconds), -8.0F, 8.0F);
				float targetZ = clamp((float) ((frame.entityZ - state.entityZ) / seconds), -8.0F, 8.0F);
				float blend = clamp((float) (seconds * 12.0), 0.18F, 0.60F);
				state.motionX = lerp(state.motionX, targetX, blend);
				state.motionY = lerp(state.motionY, targetY, blend);
				state.motionZ = lerp(state.motionZ, targetZ, blend);
			}
		} else {
			state.motionX = 0.0F;
			state.motionY = 0.0F;
			state.motionZ = 0.0F;
		}

		state.entityX = frame.entityX;
		state.entityY = frame.entityY;
		state.entityZ = frame.entityZ;
		state.positionNanos = frame.seenNanos;
	}

	/**
	 * For example, 5 cubes at amount 1, intensity 1 and `dt` 0.05 add 4 × 0.05 × 5 = 1.0 flame per
	 * update. Zero intensity accrues nothing.
	 */
	private void spawnMobFromBudgets(ClientLevel level, float dt) {
		if (this.mobEmitters.isEmpty()) {
			return;
		}
		float amount = clamp(ConfigClient.mobFireParticleAmount, 0.0F, 8.0F);
		for (MobEmitterState state : this.mobEmitters.values()) {
			int emitterCount = Math.min(state.emitters.size(), MAX_MOB_RATE_CUBES);
			if (emitterCount == 0) {
				continue;
			}

			float intensity = clamp(state.burnIntensity, 0.0F, 1.0F);
			state.flameRemainder += MOB_FLAME_RATE * amount * dt * emitterCount * intensity;
			state.longFlameRemainder += MOB_LONG_FLAME_RATE * amount * dt * emitterCount * intensity;
			state.sparkRemainder += MOB_SPARK_RATE * amount * dt * emitterCount * intensity;
			state.emberRemainder += MOB_EMBER_RATE * amount * dt * emitterCount * intensity;

			this.drainMobBudget(level, state, FireParticleType.FLAMES, state.flameRemainder);
			state.flameRemainder -= (int) state.flameRemainder;

			this.drainMobBudget(level, state, FireParticleType.FLAMES_LONG, state.longFlameRemainder);
			state.longFlameRemainder -= (int) state.longFlameRemainder;

			this.drainMobBudget(level, state, FireParticleType.SPARKS, state.sparkRemainder);
			state.sparkRemainder -= (int) state.sparkRemainder;

			this.drainMobBudget(level, state, FireParticleType.SLOW_EMBERS, state.emberRemainder);
			state.emberRemainder -= (int) state.emberRemainder;
		}
	}

	/**
	 * Uses the mob amount setting and mob rates. No per-face cap applies, only the global limit.
	 */
	private void spawnPhysicsFromBudgets(ClientLevel level, float dt) {
		if (this.physicsEmitters.isEmpty()) {
			return;
		}
		float amount = clamp(ConfigClient.mobFireParticleAmount, 0.0F, 8.0F);
		for (MobEmitterState state : this.physicsEmitters.values()) {
			int emitterCount = Math.min(state.emitters.size(), MAX_MOB_RATE_CUBES);
			if (emitterCount == 0) {
				continue;
			}

			float intensity = clamp(state.burnIntensity, 0.0F, 1.0F);
			state.flameRemainder += MOB_FLAME_RATE * amount * dt * emitterCount * intensity;
			state.longFlameRemainder += MOB_LONG_FLAME_RATE * amount * dt * emitterCount * intensity;
			state.sparkRemainder += MOB_SPARK_RATE * amount * dt * emitterCount * intensity;
			state.emberRemainder += MOB_EMBER_RATE * amount * dt * emitterCount * intensity;

			this.drainMobBudget(level, state, FireParticleType.FLAMES, state.flameRemainder);
			state.flameRemainder -= (int) state.flameRemainder;

			this.drainMobBudget(level, state, FireParticleType.FLAMES_LONG, state.longFlameRemainder);
			state.longFlameRemainder -= (int) state.longFlameRemainder;

			this.drainMobBudget(level, state, FireParticleType.SPARKS, state.sparkRemainder);
			state.sparkRemainder -= (int) state.sparkRemainder;

			this.drainMobBudget(level, state, FireParticleType.SLOW_EMBERS, state.emberRemainder);
			state.emberRemainder -= (int) state.emberRemainder;
		}
	}

	/**
	 * Spreads spawns round-robin over every emitter in the list. `floorMod` keeps the index valid
	 * after `nextEmitter` overflows to negative. The caller skips empty lists, so the divisor is
	 * never zero.
	 */
	private void drainMobBudget(ClientLevel level, MobEmitterState state, FireParticleType type, float budget) {
		int count = (int) budget;
		int emitterCount = state.emitters.size();
		for (int i = 0; i < count && this.canSpawn(); i++) {
			MobFireEmitter emitter = state.emitters.get(Math.floorMod(state.nextEmitter++, emitterCount));
			this.spawnMob(level, emitter, state, type);
		}
	}

	/**
	 * Unlike `spawn`, this sets no owner and no per-face count. Fuel, temperature and shadow are
	 * fixed values instead of face-derived ones.
	 */
	private void spawnMob(ClientLevel level, MobFireEmitter emitter, MobEmitterState state, FireParticleType type) {
		FireParticlePool pool = this.pools.get(type);
		int i = pool.add();
		pool.seed[i] = nextSeed++;
		this.placeOnMobCube(emitter, pool.seed[i], this.mobSpawnScratch);
		pool.x[i] = this.mobSpawnScratch[0];
		pool.y[i] = this.mobSpawnScratch[1];
		pool.z[i] = this.mobSpawnScratch[2];
		pool.previousX[i] = pool.x[i];
		pool.previousY[i] = pool.y[i];
		pool.previousZ[i] = pool.z[i];
		float normalX = (float) this.mobSpawnScratch[3];
		float normalY = (float) this.mobSpawnScratch[4];
		float normalZ = (float) this.mobSpawnScratch[5];
		this.setQuantizedNormal(pool, i, normalX, normalY, normalZ);
		pool.selfShadow[i] = 1.0F;
		pool.fuel[i] = 0.82F;
		pool.temperature[i] = 0.90F;

		float scale = this.mobEmitterScale(emitter);
		switch (type) {
			case FLAMES -> this.initializeMobFlame(level, pool, i, normalX, normalY, normalZ, scale, false);
			case FLAMES_LONG -> this.initializeMobFlame(level, pool, i, normalX, normalY, normalZ, scale, true);
			case SPARKS -> this.initializeMobSpark(pool, i, normalX, normalY, normalZ, scale, false);
			case SLOW_EMBERS -> this.initializeMobSpark(pool, i, normalX, normalY, normalZ, scale, true);
		}
		// Lean must follow init, because it bends the rise direction and velocity that init just
		// set.
		this.applyMobMotionLean(pool, i, state, type);

		// 8 marks mob fire, 4 marks soul fire
		pool.flags[i] |= 8;
		if (state.soulFire) {
			pool.flags[i] |= 4;
		}
		// Init resets flags to 1 and sets the lifetime, so the mob and soul bits and the lifetime
		// scale are applied after it. `syncPrevious` comes last so the first interpolated frame
		// starts at the final values.
		pool.lifetime[i] *= MOB_FIRE_PARTICLE_LIFETIME;
		pool.syncPrevious(i);
	}

	/**
	 * Treats the three axes as half-extent vectors of an oriented box and picks a face pair
	 * weighted by its area. For example, half lengths 0.5, 1 and 0.25 give weights 0.25, 0.125 and
	 * 0.5, so X faces are chosen about 29% of the time. `u` and `v` in [-1, 1) cover the face, and
	 * the point is then pushed out along the unit normal.
	 */
	private void placeOnMobCube(MobFireEmitter emitter, int seed, double[] output) {
		float xLength = length(emitter.axisXx(), emitter.axisXy(), emitter.axisXz());
		float yLength = length(emitter.axisYx(), emitter.axisYy(), emitter.axisYz());
		float zLength = length(emitter.axisZx(), emitter.axisZy(), emitter.axisZz());
		float xWeight = yLength * zLength;
		float yWeight = xLength * zLength;
		float zWeight = xLength * yLength;
		float totalWeight = Math.max(1.0E-6F, xWeight + yWeight + zWeight);
		float faceChoice = random(seed, 1) * totalWeight;
		float sign = random(seed, 2) < 0.5F ? -1.0F : 1.0F;
		float u = random(seed, 3) * 2.0F - 1.0F;
		float v = random(seed, 4) * 2.0F - 1.0F;

		float faceX;
		float faceY;
		float faceZ;
		float tangentUx;
		float tangentUy;
		float tangentUz;
		float tangentVx;
		float tangentVy;
		float tangentVz;
		if (faceChoice < xWeight) {
			faceX = emitter.axisXx() * sign;
			faceY = emitter.axisXy() * sign;
			faceZ = emitter.axisXz() * sign;
			tangentUx = emitter.axisYx();
			tangentUy = emitter.axisYy();
			tangentUz = emitter.axisYz();
			tangentVx = emitter.axisZx();
			tangentVy = emitter.axisZy();
			tangentVz = emitter.axisZz();
		} else if (faceChoice < xWeight + yWeight) {
			faceX = emitter.axisYx() * sign;
			faceY = emitter.axisYy() * sign;
			faceZ = emitter.axisYz() * sign;
			tangentUx = emitter.axisXx();
			tangentUy = emitter.axisXy();
			tangentUz = emitter.axisXz();
			tangentVx = emitter.axisZx();
			tangentVy = emitter.axisZy();
			tangentVz = emitter.axisZz();
		} else {
			faceX = emitter.axisZx() * sign;
			faceY = emitter.axisZy() * sign;
			faceZ = emitter.axisZz() * sign;
			tangentUx = emitter.axisXx();
			tangentUy = emitter.axisXy();
			tangentUz = emitter.axisXz();
			tangentVx = emitter.axisYx();
			tangentVy = emitter.axisYy();
			tangentVz = emitter.axisYz();
		}

		output[0] = emitter.centerX() + faceX + tangentUx * u + tangentVx * v;
		output[1] = emitter.centerY() + faceY + tangentUy * u + tangentVy * v;
		output[2] = emitter.centerZ() + faceZ + tangentUz * u + tangentVz * v;
		// The 1e-6 floor avoids dividing by zero for a degenerate axis.
		float inverseLength = 1.0F / Math.max(1.0E-6F, length(faceX, faceY, faceZ));
		output[0] += faceX * inverseLength * MOB_SURFACE_OFFSET;
		output[1] += faceY * inverseLength * MOB_SURFACE_OFFSET;
		output[2] += faceZ * inverseLength * MOB_SURFACE_OFFSET;
		output[3] = faceX * inverseLength;
		output[4] = faceY * inverseLength;
		output[5] = faceZ * inverseLength;
	}

	/**
	 * Mean half length times 2 gives the mean full extent, and times 1.25 gives the scale, clamped
	 * to [0.5, 1]. For example, half lengths of 0.3 give 0.6 × 1.25 = 0.75.
	 */
	private float mobEmitterScale(MobFireEmitter emitter) {
		float averageFullExtent = (length(emitter.axisXx(), emitter.axisXy(), emitter.axisXz())
				+ length(emitter.axisYx(), emitter.axisYy(), emitter.axisYz())
				+ length(emitter.axisZx(), emitter.axisZy(), emitter.axisZz())) * (2.0F / 3.0F);
		return clamp(averageFullExtent * 1.25F, 0.5F, 1.0F);
	}

	/**
	 * Mirrors `initializeFlow` and `initializeFlame`, but uses the continuous cube normal (upward
	 * component included) and the cube scale instead of face fuel for size.
	 */
	private void initializeMobFlame(ClientLevel level, FireParticlePool pool, int i, float normalX, float normalY, float normalZ, float scale, boolean longFlame) {
		float speed = longFlame
				? lerp(0.55F, 1.05F, random(pool.seed[i], 5))
				: 0.72F * lerp(0.75F, 1.25F, random(pool.seed[i], 4));
		float angle = random(pool.seed[i], longFlame ? 10 : 9) * TAU;
		float randomX = fastCos(angle);
		float randomZ = fastSin(angle);

		setNormalized(pool.outwardX, pool.outwardY, pool.outwardZ, i,
				randomX * 0.60F + normalX * 0.40F,
				0.28F + Math.max(0.0F, normalY) * 0.18F,
				randomZ * 0.60F + normalZ * 0.40F);
		setNormalized(pool.riseX, pool.riseY, pool.riseZ, i,
				randomX * 0.16F + normalX * 0.08F,
				1.0F,
				randomZ * 0.16F + normalZ * 0.08F);

		pool.flowSpeed[i] = speed;
		// If the block 0.30 above is solid, the flame starts along its outward direction instead
		// of rising.
		boolean blocked = this.isSolidAt(level, pool.x[i], pool.y[i] + 0.30, pool.z[i]);
		pool.velocityX[i] = (blocked ? pool.outwardX[i] : pool.riseX[i]) * speed;
		pool.velocityY[i] = (blocked ? pool.outwardY[i] : pool.riseY[i]) * speed;
		pool.velocityZ[i] = (blocked ? pool.outwardZ[i] : pool.riseZ[i]) * speed;
		pool.lifetime[i] = lerp(1.5F, 2.0F, random(pool.seed[i], longFlame ? 6 : 5));
		float variance = lerp(1.0F, 1.6F, random(pool.seed[i], longFlame ? 9 : 8));
		pool.sizeX[i] = 1.2F * variance * scale;
		pool.sizeY[i] = (longFlame ? 3.0F : 1.8F) * variance * scale;
		pool.phase[i] = random(pool.seed[i], longFlame ? 7 : 6) * 64.0F;
		pool.noiseOffset[i] = random(pool.seed[i], longFlame ? 8 : 7);
		pool.pivotY[i] = longFlame ? 0.375F : 0.0F;
		pool.frame[i] = pool.phase[i];
		// Overwrites any flags. Callers set the mob and soul bits only after this returns.
		pool.flags[i] = 1;
	}

	/**
	 * Uses a random horizontal angle for the sideways push, because a rotated cube face has no
	 * block tangents.
	 */
	private void initializeMobSpark(FireParticlePool pool, int i, float normalX, float normalY, float normalZ, float scale, boolean slow) {
		float angle = random(pool.seed[i], 4) * TAU;
		float sideways = (random(pool.seed[i], 6) - 0.5F) * (slow ? 0.65F : 1.20F);
		float normalSpeed = slow ? lerp(0.35F, 0.72F, random(pool.seed[i], 7)) : lerp(1.10F, 2.05F, random(pool.seed[i], 7));
		float upwardBias = slow ? 0.42F : 0.94F;

		pool.velocityX[i] = normalX * normalSpeed + fastCos(angle) * sideways;
		// Guarantees a minimum upward speed even when the normal points down.
		pool.velocityY[i] = Math.max(normalY * normalSpeed + upwardBias, slow ? 0.40F : 0.94F);
		pool.velocityZ[i] = normalZ * normalSpeed + fastSin(angle) * sideways;
		pool.lifetime[i] = slow ? lerp(1.2F, 2.4F, random(pool.seed[i], 8)) : lerp(0.48F, 1.05F, random(pool.seed[i], 8));
		pool.drag[i] = slow ? 0.55F : 0.30F;
		pool.sparkTurbulence[i] = slow ? 0.55F : 1.85F;
		float variance = lerp(1.0F, 1.6F, random(pool.seed[i], 9));
		// Sparks scale at 1.5× the flame scale but stay within [0.4, 1].
		float sparkScale = clamp(scale * 1.5F, 0.4F, 1.0F);
		pool.sizeX[i] = (slow ? 0.052F : 0.034F) * variance * sparkScale;
		pool.sizeY[i] = (slow ? 0.145F : 0.118F) * variance * sparkScale;
		pool.phase[i] = random(pool.seed[i], 10) * TAU;
		pool.noiseOffset[i] = random(pool.seed[i], 11);
		pool.flags[i] = 1;
	}

	/**
	 * Flames tilt their rise direction against horizontal motion so they trail behind a moving
	 * entity, and their velocity is shifted by the same lean times flow speed. Sparks simply lose
	 * 0.1× the entity motion.
	 */
	private void applyMobMotionLean(FireParticlePool pool, int i, MobEmitterState state, FireParticleType type) {
		float motionX = state.motionX;
		float motionZ = state.motionZ;
		if (type == FireParticleType.FLAMES || type == FireParticleType.FLAMES_LONG) {
			float horizontalSpeed = length(motionX, 0.0F, motionZ);
			if (horizontalSpeed > 0.001F) {
				float lean = clamp(horizontalSpeed * MOB_MOTION_LEAN, 0.0F, MOB_MAX_MOTION_LEAN);
				setNormalized(pool.riseX, pool.riseY, pool.riseZ, i,
						pool.riseX[i] - (motionX / horizontalSpeed) * lean,
						pool.riseY[i],
						pool.riseZ[i] - (motionZ / horizontalSpeed) * lean);
				pool.velocityX[i] -= (motionX / horizontalSpeed) * lean * pool.flowSpeed[i];
				pool.velocityZ[i] -= (motionZ / horizontalSpeed) * lean * pool.flowSpeed[i];
			}
			return;
		}
		pool.velocityX[i] -= motionX * MOB_SPARK_MOTION_LEAN;
		pool.velocityZ[i] -= motionZ * MOB_SPARK_MOTION_LEAN;
	}

	/**
	 * Snaps the normal to its dominant axis as -1 or +1. Ties go to X first, then Y.
	 */
	private void setQuantizedNormal(FireParticlePool pool, int i, float x, float y, float z) {
		pool.normalX[i] = 0;
		pool.normalY[i] = 0;
		pool.normalZ[i] = 0;
		float absX = Math.abs(x);
		float absY = Math.abs(y);
		float absZ = Math.abs(z);
		if (absX >= absY && absX >= absZ) {
			pool.normalX[i] = (byte) (x < 0.0F ? -1 : 1);
			return;
		}
		if (absY >= absZ) {
			pool.normalY[i] = (byte) (y < 0.0F ? -1 : 1);
			return;
		}
		pool.normalZ[i] = (byte) (z < 0.0F ? -1 : 1);
	}

	/**
	 * Stops at the budget, at the face's per-type cap, or at the global limit, whichever comes
	 * first.
	 */
	private void drainBudget(ClientLevel level, FireFace face, FireParticleType type, int maxPerFace, float budget) {
		int count = (int) budget;
		for (int i = 0; i < count && face.count(type) < maxPerFace && this.canSpawn(); i++) {
			this.spawn(level, face, type);
		}
	}

	/**
	 * The limit is at least 1, so a zero or negative setting still allows one particle.
	 */
	private boolean canSpawn() {
		return this.particleCount() < Math.max(1, ConfigClient.fireParticleLimit);
	}

	private void spawn(ClientLevel level, FireFace face, FireParticleType type) {
		FireParticlePool pool = this.pools.get(type);
		int i = pool.add();
		pool.seed[i] = nextSeed++;
		pool.owner[i] = face.key;
		pool.normalX[i] = (byte) face.normal.getStepX();
		pool.normalY[i] = (byte) face.normal.getStepY();
		pool.normalZ[i] = (byte) face.normal.getStepZ();
		pool.selfShadow[i] = face.lightVisibility;
		pool.fuel[i] = face.fuel;
		pool.temperature[i] = face.temperature;

		// Sparks and embers start slightly further off the face than flames.
		float normalOffset = switch (type) {
			case FLAMES, FLAMES_LONG -> 0.025F;
			case SPARKS -> 0.055F;
			case SLOW_EMBERS -> 0.070F;
		};
		// Each type gets its own pair of salts, so the types spread differently across a face even
		// for the same seed.
		this.placeOnFace(pool, i, face, normalOffset, type.ordinal() * 11 + 1, type.ordinal() * 11 + 2);

		switch (type) {
			case FLAMES -> this.initializeFlame(level, pool, i, face, false);
			case FLAMES_LONG -> this.initializeFlame(level, pool, i, face, true);
			case SPARKS -> this.initializeSpark(pool, i, face, false);
			case SLOW_EMBERS -> this.initializeSpark(pool, i, face, true);
		}

		// Set after init, because init overwrites the flags.
		if (face.soulFire) {
			pool.flags[i] |= 4;
		}
		pool.syncPrevious(i);
		// Paired with the decrement in `remove`, which keeps the face count equal to its live
		// particles of that type.
		face.increment(type);
	}

	/**
	 * Spreads spawns over the face by [-0.5, 0.5) along each face tangent, plus the normal offset.
	 * For example, a side-face flame sits 0.025 + 0.18 = 0.205 off the face center.
	 */
	private void placeOnFace(FireParticlePool pool, int i, FireFace face, float normalOffset, int uSalt, int vSalt) {
		float tangentU = (random(pool.seed[i], uSalt) - 0.5F) * 1.0F;
		float tangentV = (random(pool.seed[i], vSalt) - 0.5F) * 1.0F;
		if (face.normal == Direction.DOWN) {
			normalOffset += DOWN_FACE_EXTRA_OFFSET;
		} else if (face.normal.getAxis() != Direction.Axis.Y) {
			normalOffset += SIDE_FACE_EXTRA_OFFSET;
		}

		pool.x[i] = face.centerX + tangentU * face.tangentUx + tangentV * face.tangentVx + normalOffset * face.normal.getStepX();
		pool.y[i] = face.centerY + tangentU * face.tangentUy + tangentV * face.tangentVy + normalOffset * face.normal.getStepY();
		pool.z[i] = face.centerZ + tangentU * face.tangentUz + tangentV * face.tangentVz + normalOffset * face.normal.getStepZ();
		pool.previousX[i] = pool.x[i];
		pool.previousY[i] = pool.y[i];
		pool.previousZ[i] = pool.z[i];
	}

	private void initializeFlame(ClientLevel level, FireParticlePool pool, int i, FireFace face, boolean longFlame) {
		float speed = longFlame
				? lerp(0.55F, 1.05F, random(pool.seed[i], 5))
				: 0.72F * lerp(0.75F, 1.25F, random(pool.seed[i], 4));
		this.initializeFlow(level, pool, i, face, speed, longFlame ? 10 : 9);
		pool.lifetime[i] = lerp(1.5F, 2.0F, random(pool.seed[i], longFlame ? 6 : 5));
		float variance = lerp(1.0F, 1.6F, random(pool.seed[i], longFlame ? 9 : 8));
		// Richer fuel makes bigger flames: fuel 0 scales size by 0.84, fuel 1 by 1.10.
		float fuelScale = lerp(0.84F, 1.10F, face.fuel);
		pool.sizeX[i] = 1.2F * variance * fuelScale;
		pool.sizeY[i] = (longFlame ? 3.0F : 1.8F) * variance * fuelScale;
		pool.phase[i] = random(pool.seed[i], longFlame ? 7 : 6) * 64.0F;
		pool.noiseOffset[i] = random(pool.seed[i], longFlame ? 8 : 7);
		pool.pivotY[i] = longFlame ? 0.375F : 0.0F;
		pool.frame[i] = pool.phase[i];
		pool.flags[i] = 1;
	}

	/**
	 * Picks a random horizontal heading and builds two unit directions: a mostly horizontal
	 * outward spread, used when blocked above, and a nearly vertical rise. Downward faces get less
	 * lift in the outward spread.
	 */
	private void initializeFlow(ClientLevel level, FireParticlePool pool, int i, FireFace face, float speed, int angleSalt) {
		float angle = random(pool.seed[i], angleSalt) * TAU;
		float randomX = fastCos(angle);
		float randomZ = fastSin(angle);
		float nx = face.normal.getStepX();
		float nz = face.normal.getStepZ();

		setNormalized(pool.outwardX, pool.outwardY, pool.outwardZ, i,
				randomX * 0.84F + nx * 0.16F,
				face.normal == Direction.DOWN ? 0.18F : 0.32F,
				randomZ * 0.84F + nz * 0.16F);
		setNormalized(pool.riseX, pool.riseY, pool.riseZ, i,
				randomX * 0.16F + nx * 0.06F,
				1.0F,
				randomZ * 0.16F + nz * 0.06F);

		pool.flowSpeed[i] = speed;
		// Same blocked-above probe as `advanceFlame`, so the starting velocity already matches its
		// steering target.
		boolean blocked = this.isSolidAt(level, pool.x[i], pool.y[i] + 0.30, pool.z[i]);
		pool.velocityX[i] = (blocked ? pool.outwardX[i] : pool.riseX[i]) * speed;
		pool.velocityY[i] = (blocked ? pool.outwardY[i] : pool.riseY[i]) * speed;
		pool.velocityZ[i] = (blocked ? pool.outwardZ[i] : pool.riseZ[i]) * speed;
	}

	/**
	 * Launches along the face normal at a random speed plus a tangent jitter and an upward bias.
	 * Slow embers get a smaller jitter, lower speed and longer life.
	 */
	private void initializeSpark(FireParticlePool pool, int i, FireFace face, boolean slow) {
		float tangentU = (random(pool.seed[i], 4) - 0.5F) * (slow ? 0.65F : 1.20F);
		float tangentV = (random(pool.seed[i], 6) - 0.5F) * (slow ? 0.65F : 1.20F);
		float normalSpeed = slow ? lerp(0.35F, 0.72F, random(pool.seed[i], 7)) : lerp(1.10F, 2.05F, random(pool.seed[i], 7));
		float upwardBias = slow ? 0.42F : 0.94F;

		pool.velocityX[i] = face.normal.getStepX() * normalSpeed + face.tangentUx * tangentU + face.tangentVx * tangentV;
		pool.velocityY[i] = face.normal.getStepY() * normalSpeed + upwardBias + face.tangentUy * tangentU + face.tangentVy * tangentV;
		pool.velocityZ[i] = face.normal.getStepZ() * normalSpeed + face.tangentUz * tangentU + face.tangentVz * tangentV;
		// Keeps a minimum upward speed even for downward-facing faces.
		pool.velocityY[i] = Math.max(pool.velocityY[i], slow ? 0.40F : 0.94F);
		pool.lifetime[i] = slow ? lerp(1.2F, 2.4F, random(pool.seed[i], 8)) : lerp(0.48F, 1.05F, random(pool.seed[i], 8));
		pool.drag[i] = slow ? 0.55F : 0.30F;
		pool.sparkTurbulence[i] = slow ? 0.55F : 1.85F;
		float variance = lerp(1.0F, 1.6F, random(pool.seed[i], 9));
		pool.sizeX[i] = (slow ? 0.052F : 0.034F) * variance;
		pool.sizeY[i] = (slow ? 0.145F : 0.118F) * variance;
		pool.phase[i] = random(pool.seed[i], 10) * TAU;
		pool.noiseOffset[i] = random(pool.seed[i], 11);
		pool.flags[i] = 1;
	}

	/**
	 * Advances every live particle once. Previous values are snapshotted first for interpolation.
	 * Removal swaps the last particle into slot `i`, so `i` is not advanced after a removal and
	 * the swapped-in particle is processed in the same pass.
	 */
	private void updatePool(ClientLevel level, FireParticlePool pool, float dt) {
		// Per-step steering factor that is independent of frame rate. For example, `dt` 0.05 gives
		// 1 - e^-0.275 ≈ 0.24.
		float flameBlend = 1.0F - (float) Math.exp(-dt * 5.50F);
		float sparkDamping = (float) Math.exp(-0.30F * dt);
		float emberDamping = (float) Math.exp(-0.55F * dt);

		for (int i = 0; i < pool.size;) {
			pool.previousX[i] = pool.x[i];
			pool.previousY[i] = pool.y[i];
			pool.previousZ[i] = pool.z[i];
			pool.previousVelocityX[i] = pool.velocityX[i];
			pool.previousVelocityY[i] = pool.velocityY[i];
			pool.previousVelocityZ[i] = pool.velocityZ[i];
			pool.previousFrame[i] = pool.frame[i];
			pool.previousAlpha[i] = pool.alpha[i];
			pool.age[i] += dt;
			if (pool.age[i] >= pool.lifetime[i]) {
				this.remove(pool, i);
				continue;
			}

			float life = pool.age[i] / pool.lifetime[i];
			boolean mobFire = (pool.flags[i] & 8) != 0;
			switch (pool.type) {
				case FLAMES, FLAMES_LONG -> {
					this.advanceFlame(level, pool, i, dt, flameBlend);
					// The animation frame runs at 35 per second of particle age, starting from the
					// random phase.
					pool.frame[i] = pool.phase[i] + pool.age[i] * 35.0F;
					float baseAlpha = mobFire ? flameOpacity(life, MOB_FIRE_FADE_IN_SPEED, MOB_FIRE_FADE_OUT_SPEED) : flameOpacity(life);
					// Alpha is scaled from 0.78× at fuel 0 to 1.05× at fuel 1.
					pool.alpha[i] = baseAlpha * lerp(0.78F, 1.05F, pool.fuel[i]);
				}
				case SPARKS, SLOW_EMBERS -> {
					boolean slow = pool.type == FireParticleType.SLOW_EMBERS;
					this.advanceSpark(pool, i, dt, slow, slow ? emberDamping : sparkDamping);
					pool.alpha[i] = mobFire ? sparkOpacity(life, MOB_FIRE_FADE_IN_SPEED, MOB_FIRE_FADE_OUT_SPEED) : sparkOpacity(life);
					// Sparks and embers that enter a solid block are removed at once; flames are
					// only steered outward.
					if (this.isSolidAt(level, pool.x[i], pool.y[i], pool.z[i])) {
						this.remove(pool, i);
						continue;
					}
				}
			}
			i++;
		}
	}

	/**
	 * Eases velocity toward a target built from the rise or outward direction, the owner face's
	 * convection and a per-particle wave, then integrates position. Particles with no live owner,
	 * such as mob particles, get no convection.
	 */
	private void advanceFlame(ClientLevel level, FireParticlePool pool, int i, float dt, float blend) {
		boolean blocked = this.isSolidAt(level, pool.x[i], pool.y[i] + 0.30, pool.z[i]);
		FireFace face = this.emitters.get(pool.owner[i]);
		float convectionX = face == null ? 0.0F : face.convectionX;
		float convectionZ = face == null ? 0.0F : face.convectionZ;
		float localWave = fastSin(this.simulationTime * 1.05F + pool.phase[i] * 0.61F);
		float targetX = (blocked ? pool.outwardX[i] : pool.riseX[i]) * pool.flowSpeed[i] + convectionX * (0.42F + localWave * 0.12F);
		float targetY = (blocked ? pool.outwardY[i] : pool.riseY[i]) * pool.flowSpeed[i] * (1.0F + localWave * 0.10F);
		float targetZ = (blocked ? pool.outwardZ[i] : pool.riseZ[i]) * pool.flowSpeed[i] + convectionZ * (0.42F + localWave * 0.12F);

		pool.velocityX[i] += (targetX - pool.velocityX[i]) * blend;
		pool.velocityY[i] += (targetY - pool.velocityY[i]) * blend;
		pool.velocityZ[i] += (targetZ - pool.velocityZ[i]) * blend;
		pool.x[i] += pool.velocityX[i] * dt;
		pool.y[i] += pool.velocityY[i] * dt;
		pool.z[i] += pool.velocityZ[i] * dt;
	}

	private void advanceSpark(FireParticlePool pool, int i, float dt, boolean slow, float damping) {
		// Time-based turbulence with a per-particle phase and noise offset, so nearby sparks drift
		// independently.
		float t = this.simulationTime * (slow ? 2.8F : 6.8F) + pool.phase[i];
		float turbulenceX = fastSin(t * 1.17F + pool.noiseOffset[i] * 23.0F) + 0.45F * fastCos(t * 2.03F + pool.noiseOffset[i] * 11.0F);
		float turbulenceZ = fastCos(t * 0.93F + pool.noiseOffset[i] * 17.0F) + 0.45F * fastSin(t * 1.71F + pool.noiseOffset[i] * 29.0F);
		float turbulenceY = fastSin(t * 1.43F + pool.noiseOffset[i] * 7.0F);

		pool.velocityX[i] += turbulenceX * pool.sparkTurbulence[i] * dt;
		pool.velocityZ[i] += turbulenceZ * pool.sparkTurbulence[i] * dt;
		// A small constant lift, larger for fast sparks, keeps them rising against damping.
		pool.velocityY[i] += ((slow ? 0.06F : 0.20F) + turbulenceY * 0.12F) * pool.sparkTurbulence[i] * dt;

		pool.velocityX[i] *= damping;
		pool.velocityY[i] *= damping;
		pool.velocityZ[i] *= damping;

		pool.x[i] += pool.velocityX[i] * dt;
		pool.y[i] += pool.velocityY[i] * dt;
		pool.z[i] += pool.velocityZ[i] * dt;
	}

	/**
	 * Particles whose owner face is gone only leave the pool; there is no count to decrement.
	 */
	private void remove(FireParticlePool pool, int index) {
		FireFace face = this.emitters.get(pool.owner[index]);
		if (face != null) {
			face.decrement(pool.type);
		}
		pool.removeSwap(index);
	}

	/**
	 * Sets target fuel from how many of the four in-plane neighbours are open, with a bonus for
	 * upward faces and a slow breathing term, then eases toward it. For example, 4 open edges on
	 * an UP face at mid-breath gives 0.48 + 0.34 + 0.12 = 0.94, clamped to [0.22, 1].
	 */
	private void updateFuelAndTemperature(ClientLevel level, FireFace fireFace, float dt) {
		int openEdges = 0;
		for (int sign = -1; sign <= 1; sign += 2) {
			int x = fireFace.blockX + fireFace.tangentUx * sign;
			int y = fireFace.blockY + fireFace.tangentUy * sign;
			int z = fireFace.blockZ + fireFace.tangentUz * sign;
			if (!this.isSolid(level, x, y, z)) {
				openEdges++;
			}
			x = fireFace.blockX + fireFace.tangentVx * sign;
			y = fireFace.blockY + fireFace.tangentVy * sign;
			z = fireFace.blockZ + fireFace.tangentVz * sign;
			if (!this.isSolid(level, x, y, z)) {
				openEdges++;
			}
		}

		float phase = fireFace.blockX * 0.73F + fireFace.blockY * 1.17F + fireFace.blockZ * 0.43F + fireFace.normal.ordinal() * 1.91F;
		float breathing = 0.50F + 0.50F * fastSin(this.simulationTime * 0.58F + phase);
		float targetFuel = 0.48F + openEdges * 0.085F + (fireFace.normal == Direction.UP ? 0.12F : 0.0F) + (breathing - 0.5F) * 0.14F;
		targetFuel = clamp(targetFuel, 0.22F, 1.0F);
		// For example, a `dt` of 0.2 moves fuel about 38% of the way to its target.
		float blend = 1.0F - (float) Math.exp(-dt * 2.4F);
		fireFace.fuel += (targetFuel - fireFace.fuel) * blend;

		fireFace.lightVisibility = this.computeLightVisibility(level, fireFace);
		// For example, fuel 0.94 with full light visibility gives 0.38 + 0.545 + 0.04 ≈ 0.965.
		fireFace.temperature = clamp(0.38F + fireFace.fuel * 0.58F + fireFace.lightVisibility * 0.04F, 0.28F, 1.0F);
	}

	/**
	 * Brighter faces point toward the light, from 0.52 facing away up to 1.0 head-on. A march of
	 * six 0.38-block steps toward the light multiplies by 0.45 at the first solid block. For
	 * example, an unshadowed UP face gets about 0.92; a shadowed one gets about 0.41, never below
	 * 0.18.
	 */
	private float computeLightVisibility(ClientLevel level, FireFace face) {
		float facing = Math.max(0.0F, face.normal.getStepX() * LIGHT_X + face.normal.getStepY() * LIGHT_Y + face.normal.getStepZ() * LIGHT_Z);
		float visibility = 0.52F + facing * 0.48F;
		double startX = face.centerX + face.normal.getStepX() * 0.10;
		double startY = face.centerY + face.normal.getStepY() * 0.10;
		double startZ = face.centerZ + face.normal.getStepZ() * 0.10;
		for (int step = 1; step <= 6; step++) {
			double distance = step * 0.38;
			if (this.isSolidAt(level, startX + LIGHT_X * distance, startY + LIGHT_Y * distance, startZ + LIGHT_Z * distance)) {
				visibility *= 0.45F;
				break;
			}
		}
		return clamp(visibility, 0.18F, 1.0F);
	}

	/**
	 * Uses a floor that is correct for negatives, so -0.5 maps to block -1 and not 0.
	 */
	private boolean isSolidAt(ClientLevel level, double x, double y, double z) {
		return this.isSolid(level, floor(x), floor(y), floor(z));
	}

	/**
	 * "Solid" means the block state blocks motion.
	 */
	private boolean isSolid(ClientLevel level, int x, int y, int z) {
		long key = BlockPos.asLong(x, y, z);
		// -1 (the map's default) marks a position not yet cached
		byte cached = this.solidCache.get(key);
		if (cached >= 0) {
			return cached != 0;
		}

		boolean solid = level.getBlockState(this.lookupPos.set(x, y, z)).blocksMotion();
		this.solidCache.put(key, solid ? (byte) 1 : (byte) 0);
		return solid;
	}

	/**
	 * Callers always pass a y component of at least 0.18, so the length is never zero here.
	 */
	private static void setNormalized(float[] xs, float[] ys, float[] zs, int i, float x, float y, float z) {
		float inverseLength = 1.0F / (float) Math.sqrt(x * x + y * y + z * z);
		xs[i] = x * inverseLength;
		ys[i] = y * inverseLength;
		zs[i] = z * inverseLength;
	}

	private static float length(float x, float y, float z) {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	private static float flameOpacity(float life) {
		return flameOpacity(life, 1.0F, 1.0F);
	}

	/**
	 * For example, at 50% of a normal flame's life, fade-in is complete and fade-out has started
	 * at 0.30. smoothStep(0.3, 1, 0.5) ≈ 0.198, giving 0.9899 × 0.802 ≈ 0.79.
	 */
	private static float flameOpacity(float life, float fadeInSpeed, float fadeOutSpeed) {
		return 0.9899F * adjustableOpacity(life, 0.30F, 0.70F, fadeInSpeed, fadeOutSpeed);
	}

	private static float sparkOpacity(float life) {
		return sparkOpacity(life, 1.0F, 1.0F);
	}

	private static float sparkOpacity(float life, float fadeInSpeed, float fadeOutSpeed) {
		return adjustableOpacity(life, 0.12F, 0.32F, fadeInSpeed, fadeOutSpeed);
	}

	/**
	 * Opacity is the lower of a smooth fade-in ending at baseFadeIn / speed and a smooth fade-out
	 * over the last baseFadeOut / speed of life. Both spans are clamped to at least 0.001 so
	 * `smoothStep` never divides by zero.
	 */
	private static float adjustableOpacity(float life, float baseFadeIn, float baseFadeOut, float fadeInSpeed, float fadeOutSpeed) {
		float fadeInEnd = clamp(baseFadeIn / fadeInSpeed, 0.001F, 1.0F);
		float fadeOutStart = 1.0F - clamp(baseFadeOut / fadeOutSpeed, 0.001F, 1.0F);
		float fadeIn = smoothStep(0.0F, fadeInEnd, life);
		float fadeOut = 1.0F - smoothStep(fadeOutStart, 1.0F, life);
		return Math.min(fadeIn, fadeOut);
	}

	/**
	 * Stateless hash of seed and salt to a fraction of 2^32. The same pair always returns the same
	 * value, which lets init code draw independent values by changing only the salt.
	 */
	private static float random(int seed, int salt) {
		long value = (seed * 1664525L + salt * 1013904223L) & 0xFFFFFFFFL;
		value ^= value >>> 16;
		value = (value * 2246822519L + 3266489917L) & 0xFFFFFFFFL;
		return (value & 0xFFFFFFFFL) / 4294967296.0F;
	}

	/**
	 * Truncates to a table index. The mask wraps negative indices correctly in two's complement:
	 * -0.01 rad gives index -3, masked to 2045, which is about -0.0092.
	 */
	private static float fastSin(float radians) {
		int index = (int) (radians * (SIN_TABLE_SIZE / TAU));
		return SIN_TABLE[index & (SIN_TABLE_SIZE - 1)];
	}

	private static float fastCos(float radians) {
		return fastSin(radians + (float) (Math.PI * 0.5));
	}

	/**
	 * A cast truncates toward zero, so negative non-integers are stepped down by one to get the
	 * floor.
	 */
	private static int floor(double value) {
		int i = (int) value;
		return value < i ? i - 1 : i;
	}

	private static float smoothStep(float edge0, float edge1, float value) {
		float t = clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	private static double lerp(double a, double b, float t) {
		return a + (b - a) * t;
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * The top bit is masked off before dividing, so the result is in [0, 1).
	 */
	private static float emitterPhase(int bodyId, int salt) {
		return (mixEmitterSeed(bodyId ^ salt) & 0x7FFFFFFF) / 2_147_483_648.0F;
	}

	private static int mixEmitterSeed(int value) {
		value ^= value >>> 16;
		value *= 0x7FEB352D;
		value ^= value >>> 15;
		value *= 0x846CA68B;
		return value ^ (value >>> 16);
	}

	/**
	 * Immutable snapshot posted by producers. The timestamp is used both for motion estimation and
	 * for the staleness timeout.
	 */
	private record MobEmitterFrame(List<MobFireEmitter> emitters, double entityX, double entityY, double entityZ, long seenNanos, boolean soulFire, float burnIntensity) {
	}

	/**
	 * Live per-entity or per-body state, owned by the update path. It carries the current emitter
	 * list, the motion estimate and the fractional spawn budgets between updates.
	 */
	private static final class MobEmitterState {
		private List<MobFireEmitter> emitters = List.of();
		private long lastSeenNanos;
		/**
		 * Zero means no position sample has been taken yet, which `updateMobMotion` treats as the
		 * first frame.
		 */
		private long positionNanos;
		private double entityX;
		private double entityY;
		private double entityZ;
		private float motionX;
		private float motionY;
		private float motionZ;
		private boolean soulFire;
		private float burnIntensity = 1.0F;
		private float flameRemainder;
		private float longFlameRemainder;
		private float sparkRemainder;
		private float emberRemainder;
		/**
		 * Round-robin counter. It is allowed to overflow because `drainMobBudget` reduces it with
		 * `floorMod`.
		 */
		private int nextEmitter;
		private boolean phaseSeeded;
	}
}
