/*
 * Runs one simulation tick at a time for a pooled set of smoke particles. First it culls dead
 * particles, particles beyond the configured range from the camera, and particles a subclass
 * rejects. It then bins the survivors into a spatial hash of roughly half-unit cells, so that
 * neighbouring groups can interact and add up density. Last, it starts open-air despawns, applies
 * subclass forces and integrates each particle against a collision cache. Block updates, chunk
 * loads and chunk unloads invalidate that cache. Removed particles and emptied buckets go back
 * into pools for reuse.
 */
package net.draverix.physics.smoke;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Random;

import net.draverix.config.ConfigClient;
import net.draverix.physics.BlockUpdate;
import net.draverix.physics.PhysicsWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;

abstract class SmokeParticleDomain extends SmokeDomain {
	private final SmokeSpriteWriter spriteWriter = new SmokeSpriteWriter();

	/**
	 * The static block fills these with 13 offsets, which is half of the 26 neighbours.
	 */
	private static final int[] FORWARD_NEIGHBOUR_X = new int[13];
	private static final int[] FORWARD_NEIGHBOUR_Y = new int[13];
	private static final int[] FORWARD_NEIGHBOUR_Z = new int[13];
	/**
	 * The weight is 1.5 divided by the offset length, giving 1.5 for a face neighbour, about 1.06
	 * for an edge and about 0.87 for a corner.
	 */
	private static final float[] NEIGHBOUR_DENSITY_WEIGHT = new float[13];
	/**
	 * Returns the number of instance records the writer put into the buffer.
	 */
	@Override public int fillSpriteInstances(Vec3 camera, Matrix4f view, ByteBuffer buffer) {
		return spriteWriter.write(allParticles, world, camera, view, buffer);
	}
	protected static final float MAX_SPEED = 2.9f;
	protected static final float GRAVITY_MODIFIER = 0.7f;
	protected static final float DESPAWN_ANIMATION_TIME = 2f;
	/**
	 * Relative positions are multiplied by this before rounding to a cell index, so a cell spans
	 * about half a unit.
	 */
	private static final double CELL_SCALE = 2.0;

	// Only the "forward" half of the 26 neighbour cells, so each pair of buckets is visited once.
	static {
		int index = 0;
		for (int x = -1; x <= 1; x++) {
			for (int y = -1; y <= 1; y++) {
				for (int z = -1; z <= 1; z++) {
					// An offset is kept only when it is lexicographically positive in (x, y, z).
					// That excludes the zero offset and exactly one offset of each opposite pair.
					if (x > 0 || (x == 0 && y > 0) || (x == 0 && y == 0 && z > 0)) {
						FORWARD_NEIGHBOUR_X[index] = x;
						FORWARD_NEIGHBOUR_Y[index] = y;
						FORWARD_NEIGHBOUR_Z[index] = z;
						NEIGHBOUR_DENSITY_WEIGHT[index] = (float) (1.5 / Math.sqrt(x * x + y * y + z * z));
						index++;
					}
				}
			}
		}
	}
	protected final ObjectArrayList<SmokeParticle> allParticles = new ObjectArrayList<>();
	protected final Random random = new Random(System.nanoTime());
	/**
	 * Keys are cell coordinates packed with BlockPos.asLong. activeBuckets holds the same buckets
	 * in insertion order, for iteration.
	 */
	private final Long2ObjectOpenHashMap<ParticleBucket> buckets = new Long2ObjectOpenHashMap<>();
	private final ObjectArrayList<ParticleBucket> activeBuckets = new ObjectArrayList<>();
	private final ArrayDeque<ParticleBucket> bucketPool = new ArrayDeque<>();
	private final ArrayDeque<SmokeParticle> particlePool = new ArrayDeque<>();
	protected final SmokeCollisionCache collisionCache = new SmokeCollisionCache();
	/**
	 * The index where forced removals continue when the particle limit is hit. It wraps back to
	 * zero.
	 */
	private int retirementCursor;

	protected SmokeParticleDomain(PhysicsWorld world) {
		super(world);
	}

	/**
	 * Uses the same step for force accumulation and for movement.
	 */
	protected final void updateParticleSystem(double forceDiff) {
		updateParticleSystem(forceDiff, forceDiff);
	}

	/**
	 * Interactions run only after culling, so buckets hold surviving particles only, and the added
	 * density is in place before forces and integration.
	 */
	protected final void updateParticleSystem(double forceDiff, double movementDiff) {
		// Changed blocks are dropped from the cache before any particle integrates this tick.
		for (BlockUpdate update : getBlockUpdates())
			collisionCache.invalidate(update.pos);
		Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
		Vector3d offset = world.getOffset();
		// Comparing squared distances avoids a square root per particle.
		double maximumDistanceSquared = ConfigClient.smokePhysicsRange * ConfigClient.smokePhysicsRange;
		for (int i = 0; i < allParticles.size(); i++) {
			SmokeParticle particle = allParticles.get(i);
			particle.beginTick(world, movementDiff);
			double worldX = particle.x + offset.x;
			double worldY = particle.y + offset.y;
			double worldZ = particle.z + offset.z;
			double dx = worldX - camera.x;
			double dy = worldY - camera.y;
			double dz = worldZ - camera.z;
			if (particle.isDead()
					|| dx * dx + dy * dy + dz * dz > maximumDistanceSquared
					|| !validParticle(particle, worldX, worldY, worldZ))
				removeParticle(i--);
			else beforeParticleForces(particle, forceDiff, worldX, worldY, worldZ);
		}
		rebuildBuckets();
		beforeInteractions();
		solveParticleInteractions();
		for (int i = 0; i < allParticles.size(); i++) {
			SmokeParticle particle = allParticles.get(i);
			Vector3d currentOffset = world.getOffset();
			// Only particles not already flagged airDespawn are tested against the block they sit
			// in, using world coordinates rebuilt from the current offset.
			if (!particle.airDespawn && isInOpenAir(world.getLevel(),
					Mth.floor(particle.x + currentOffset.x),
					Mth.floor(particle.y + currentOffset.y),
					Mth.floor(particle.z + currentOffset.z))) {
				// Pixelated particles get a 1.1 despawn time instead of 2.
				particle.startDespawn(particle.pixelated ? 1.1f : DESPAWN_ANIMATION_TIME);
			}
			addParticleForces(particle, forceDiff);
			particle.integrate(world, collisionCache, forceDiff, movementDiff,
					effectiveDamping(particle), MAX_SPEED, GRAVITY_MODIFIER);
		}
	}

	@Override public void addChunkColumn(LongSet loadFireChunks, int chunkX, int chunkZ) {
		collisionCache.invalidateColumn(chunkX, chunkZ);
		super.addChunkColumn(loadFireChunks, chunkX, chunkZ);
	}
	@Override public void removeChunkColumn(int chunkX, int chunkZ) {
		collisionCache.invalidateColumn(chunkX, chunkZ);
		super.removeChunkColumn(chunkX, chunkZ);
	}
	@Override public void clearFire() {
		collisionCache.clear();
		super.clearFire();
	}
	@Override public void invalidateCollision(BlockPos pos) { collisionCache.invalidate(pos); }
	/**
	 * By default every particle is accepted and the hooks do nothing.
	 */
	protected boolean validParticle(SmokeParticle particle, double x, double y, double z) { return true; }
	protected void beforeParticleForces(SmokeParticle particle, double diff,
			double worldX, double worldY, double worldZ) {}
	protected void beforeInteractions() {}
	protected abstract void interactSame(ObjectArrayList<SmokeParticle> particles);
	protected abstract void interactCross(ObjectArrayList<SmokeParticle> firstParticles,
			ObjectArrayList<SmokeParticle> secondParticles);
		protected abstract void addParticleForces(SmokeParticle particle, double diff);
	protected float effectiveDamping(SmokeParticle particle) { return particle.damping; }

	/**
	 * The limit is enforced first so the list never grows past it. adjustOffset runs before the
	 * offset is read, so the stored relative coordinates match the updated offset. Lifetime and
	 * despawn time are base plus a uniform share of the variance: for example, base 10 and
	 * variance 4 give a value in [10, 14).
	 */
	protected final SmokeParticle createParticle(double worldX, double worldY, double worldZ,
			float collisionRadius, float damping, float smokeSuppression, boolean volumetric,
			boolean fadeIn, SmokeParticleStyle style) {
		enforceParticleLimit();
		world.adjustOffset(worldX, worldY, worldZ);
		Vector3d offset = world.getOffset();
		float lifetime;
		float despawnTime;
		if (volumetric) {
			lifetime = (float) (ConfigClient.particleLifetimeSmokeVolumetric
					+ random.nextDouble() * ConfigClient.particleLifetimeVarianceSmokeVolumetric);
			despawnTime = (float) (ConfigClient.particleDespawnTimeSmokeVolumetric
					+ random.nextDouble() * ConfigClient.particleDespawnTimeVarianceSmokeVolumetric);
		} else {
			lifetime = (float) (ConfigClient.particleLifetimeSmoke
					+ random.nextDouble() * ConfigClient.particleLifetimeVarianceSmoke);
			despawnTime = (float) (ConfigClient.particleDespawnTimeSmoke
					+ random.nextDouble() * ConfigClient.particleDespawnTimeVarianceSmoke);
		}
		// A pooled particle is reused when one is available, and init overwrites its state.
		SmokeParticle particle = particlePool.pollLast();
		if (particle == null) particle = new SmokeParticle();
		particle.init(worldX - offset.x, worldY - offset.y, worldZ - offset.z, collisionRadius, 1f,
				damping, smokeSuppression, despawnTime, lifetime,
				encodeParticleId(style, random.nextInt()), fadeIn);
		allParticles.add(particle);
		return particle;
	}

	/**
	 * The limit is at least 1. Particles are removed until the size is below the limit, which
	 * leaves room for exactly one new particle. For example, with a limit of 100 and 100 live
	 * particles, one removal happens at the cursor.
	 */
	private void enforceParticleLimit() {
		int limit = Math.max(1, ConfigClient.smokeParticleLimit);
		while (allParticles.size() >= limit) {
			if (retirementCursor >= allParticles.size()) retirementCursor = 0;
			removeParticle(retirementCursor++);
		}
	}

	/**
	 * This is a swap-remove, so it costs constant time but does not keep list order.
	 */
	private void removeParticle(int index) {
		int last = allParticles.size() - 1;
		SmokeParticle removed = allParticles.get(index);
		if (index != last) allParticles.set(index, allParticles.get(last));
		allParticles.remove(last);
		// The pool keeps at most max(256, limit) particles, and any beyond that are left for the
		// garbage collector.
		int maximumPoolSize = Math.max(256, ConfigClient.smokeParticleLimit);
		if (particlePool.size() < maximumPoolSize) particlePool.addLast(removed);
	}

	/**
	 * Last tick's buckets are emptied and pooled before the survivors are rebinned. Each bucket
	 * also tracks the bounding box of its particles, which the pruning test later uses.
	 */
	private void rebuildBuckets() {
		for (int i = 0; i < activeBuckets.size(); i++) {
			ParticleBucket bucket = activeBuckets.get(i);
			bucket.particles.clear();
			bucketPool.addLast(bucket);
		}
		activeBuckets.clear();
		buckets.clear();
		for (int i = 0; i < allParticles.size(); i++) {
			SmokeParticle particle = allParticles.get(i);
			int cellX = net.draverix.math.Math.fastRound(particle.x * CELL_SCALE);
			int cellY = net.draverix.math.Math.fastRound(particle.y * CELL_SCALE);
			int cellZ = net.draverix.math.Math.fastRound(particle.z * CELL_SCALE);
			long key = BlockPos.asLong(cellX, cellY, cellZ);
			ParticleBucket bucket = buckets.get(key);
			if (bucket == null) {
				bucket = bucketPool.pollLast();
				if (bucket == null) bucket = new ParticleBucket();
				bucket.cellX = cellX;
				bucket.cellY = cellY;
				bucket.cellZ = cellZ;
				bucket.minX = particle.x;
				bucket.minY = particle.y;
				bucket.minZ = particle.z;
				bucket.maxX = particle.x;
				bucket.maxY = particle.y;
				bucket.maxZ = particle.z;
				buckets.put(key, bucket);
				activeBuckets.add(bucket);
			} else {
				bucket.minX = Math.min(bucket.minX, particle.x);
				bucket.minY = Math.min(bucket.minY, particle.y);
				bucket.minZ = Math.min(bucket.minZ, particle.z);
				bucket.maxX = Math.max(bucket.maxX, particle.x);
				bucket.maxY = Math.max(bucket.maxY, particle.y);
				bucket.maxZ = Math.max(bucket.maxZ, particle.z);
			}
			bucket.particles.add(particle);
		}
	}

	private void solveParticleInteractions() {
		for (int i = 0; i < activeBuckets.size(); i++) {
			ParticleBucket bucket = activeBuckets.get(i);
			// Base density is two per particle beyond the first. For example, 4 particles give 6,
			// and a single particle gives 0.
			bucket.densityContribution = Math.max(0, bucket.particles.size() - 1) * 2f;
		}
		for (int bucketIndex = 0; bucketIndex < activeBuckets.size(); bucketIndex++) {
			ParticleBucket bucket = activeBuckets.get(bucketIndex);
			interactSame(bucket.particles);
			for (int i = 0; i < FORWARD_NEIGHBOUR_X.length; i++) {
				long key = BlockPos.asLong(bucket.cellX + FORWARD_NEIGHBOUR_X[i],
						bucket.cellY + FORWARD_NEIGHBOUR_Y[i],
						bucket.cellZ + FORWARD_NEIGHBOUR_Z[i]);
				ParticleBucket other = buckets.get(key);
				if (other == null) continue;
				float densityWeight = NEIGHBOUR_DENSITY_WEIGHT[i];
				// Both buckets are credited here because each adjacent pair is visited only once.
				// For example, a bucket of 3 beside a face neighbour of 2 gains 2 × 1.5 = 3, and
				// the neighbour gains 3 × 1.5 = 4.5. Density is counted even when the bounds test
				// below skips the interaction.
				bucket.densityContribution += other.particles.size() * densityWeight;
				other.densityContribution += bucket.particles.size() * densityWeight;
				if (!bucketBoundsCanInteract(bucket, other)) continue;
				// The smaller particle list is always passed as the first argument.
				if (bucket.particles.size() <= other.particles.size())
					interactCross(bucket.particles, other.particles);
				else interactCross(other.particles, bucket.particles);
			}
		}
		// Every particle in a bucket receives the bucket's total density, on top of whatever its
		// density field already holds.
		for (int i = 0; i < activeBuckets.size(); i++) {
			ParticleBucket bucket = activeBuckets.get(i);
			float densityContribution = bucket.densityContribution;
			for (int j = 0; j < bucket.particles.size(); j++)
				bucket.particles.get(j).density += densityContribution;
		}
	}

	/**
	 * Measures the gap between the two bounding boxes on each axis, which is zero where they
	 * overlap. The test passes only if the closest distance is under 0.5. For example, gaps of
	 * 0.3, 0.3 and 0 give 0.18 < 0.25, so the buckets interact; gaps of 0.4, 0.4 and 0 give 0.32,
	 * so they do not.
	 */
	private static boolean bucketBoundsCanInteract(ParticleBucket first, ParticleBucket second) {
		double dx = Math.max(0.0, Math.max(first.minX - second.maxX, second.minX - first.maxX));
		if (dx >= 0.5) return false;
		double dy = Math.max(0.0, Math.max(first.minY - second.maxY, second.minY - first.maxY));
		if (dy >= 0.5) return false;
		double dz = Math.max(0.0, Math.max(first.minZ - second.maxZ, second.minZ - first.maxZ));
		return dz < 0.5 && dx * dx + dy * dy + dz * dz < 0.25;
	}

	@Override public final int particleCount() { return allParticles.size(); }
	@Override public void clearParticles() {
		// Sets each particle's time to -1 instead of removing it from the list here.
		for (int i = 0; i < allParticles.size(); i++) allParticles.get(i).time = -1f;
	}
	/**
	 * Unlike clearParticles, this drops the pools, buckets and cache outright.
	 */
	@Override public void destroy() {
		clearFireParticles();
		allParticles.clear();
		particlePool.clear();
		buckets.clear();
		activeBuckets.clear();
		bucketPool.clear();
		collisionCache.clear();
		retirementCursor = 0;
	}

	/**
	 * A reusable grid cell holding its particles, its cell coordinates, its accumulated density
	 * and the bounds of its particles.
	 */
	private static final class ParticleBucket {
		private final ObjectArrayList<SmokeParticle> particles = new ObjectArrayList<>();
		private int cellX, cellY, cellZ;
		private float densityContribution;
		private double minX, minY, minZ, maxX, maxY, maxZ;
	}
}
