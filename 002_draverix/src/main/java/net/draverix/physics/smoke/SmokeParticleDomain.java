/*
 * Runs a client-side smoke particle system for one physics world. Particles are stored relative to
 * the world offset, dropped when dead or beyond the configured range from the camera, and sorted
 * each tick into half-unit spatial buckets. Each bucket is paired with its neighbours to run
 * interactions and build per-particle density, and the particles are then integrated against a
 * cached collision view. Subclasses supply the pair interactions and per-particle forces and may
 * hook in before forces, before interactions and into damping. Particle and bucket objects are
 * recycled through pools, and chunk, block and fire events invalidate the collision cache.
 */
package net.draverix.physics.smoke;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayDeque;
import java.util.Random;

import net.draverix.config.ConfigClient;
import net.draverix.physics.BlockUpdate;
import net.draverix.physics.PhysicsWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

abstract class SmokeParticleDomain extends SmokeDomain {

    protected static final float MAX_SPEED = 2.9f;
    protected static final float GRAVITY_MODIFIER = 0.7f;
    /**
     * Passed to startDespawn when a particle is found in open air.
     */
    protected static final float DESPAWN_ANIMATION_TIME = 2f;

    /**
     * Positions are multiplied by this before rounding, so each bucket cell spans half a unit on
     * each axis.
     */
    private static final double CELL_SCALE = 2.0;
    private static final int[] FORWARD_NEIGHBOUR_X = new int[13];
    private static final int[] FORWARD_NEIGHBOUR_Y = new int[13];
    private static final int[] FORWARD_NEIGHBOUR_Z = new int[13];
    /**
     * Face neighbours get 1.5, edge neighbours 1.5/√2 ≈ 1.06 and corner neighbours 1.5/√3 ≈ 0.87,
     * so closer cells add more density.
     */
    private static final float[] NEIGHBOUR_DENSITY_WEIGHT = new float[13];

    // only the "forward" half of the 26 neighbour cells, so each bucket pair is visited once
    static {
        int index = 0;
        for (int x = -1; x <= 1; x++)
        for (int y = -1; y <= 1; y++)
        for (int z = -1; z <= 1; z++) {
            // Keeps x>0 (9 cells), x==0 with y>0 (3 cells) and x==y==0 with z>0 (1 cell), which is
            // exactly 13 and excludes the cell itself.
            if (x <= 0 && (x != 0 || y <= 0) && (x != 0 || y != 0 || z <= 0)) {
                continue;
            }
            FORWARD_NEIGHBOUR_X[index] = x;
            FORWARD_NEIGHBOUR_Y[index] = y;
            FORWARD_NEIGHBOUR_Z[index] = z;
            NEIGHBOUR_DENSITY_WEIGHT[index] = (float) (1.5 / Math.sqrt(x * x + y * y + z * z));
            index++;
        }
    }

    /**
     * Unordered, because removal swaps the last particle into the freed slot.
     */
    protected final ObjectArrayList<SmokeParticle> allParticles = new ObjectArrayList<>();
    protected final Random random = new Random(System.nanoTime());

    /**
     * Maps a packed cell key to its bucket. activeBuckets holds the same buckets as a list for
     * iteration, and both are rebuilt every tick.
     */
    private final Long2ObjectOpenHashMap<ParticleBucket> buckets = new Long2ObjectOpenHashMap<>();
    private final ObjectArrayList<ParticleBucket> activeBuckets = new ObjectArrayList<>();
    private final ArrayDeque<ParticleBucket> bucketPool = new ArrayDeque<>();
    private final ArrayDeque<SmokeParticle> particlePool = new ArrayDeque<>();
    private final SmokeCollisionCache collisionCache = new SmokeCollisionCache();

    /**
     * Round-robin index into allParticles that picks which particle is retired when the limit is
     * reached.
     */
    private int retirementCursor;

    protected SmokeParticleDomain(PhysicsWorld world) {
        super(world);
    }

    /**
     * Uses one time step for both forces and movement.
     */
    protected final void updateParticleSystem(double forceDiff) {
        updateParticleSystem(forceDiff, forceDiff);
    }

    protected final void updateParticleSystem(double forceDiff, double movementDiff) {
        // Collision entries for changed blocks are dropped before any particle moves this tick.
        for (BlockUpdate update : this.getBlockUpdates()) {
            collisionCache.invalidate(update.pos);
        }

        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vector3d offset = world.getOffset();

        double maxDistSq = ConfigClient.smokePhysicsRange * ConfigClient.smokePhysicsRange;

        for (int i = 0; i < allParticles.size(); i++) {
            SmokeParticle particle = allParticles.get(i);
            particle.beginTick(world, movementDiff);

            double worldX = particle.x + offset.x;
            double worldY = particle.y + offset.y;
            double worldZ = particle.z + offset.z;

            double dx = worldX - camera.x;
            double dy = worldY - camera.y;
            double dz = worldZ - camera.z;
            double distSq = dx * dx + dy * dy + dz * dz;

            // removeParticle moves the last particle into slot i, so i is decremented to process
            // that moved particle next.
            if (particle.isDead() || distSq > maxDistSq) {
                removeParticle(i--);
                continue;
            }

            beforeParticleForces(particle, forceDiff, worldX, worldY, worldZ);
        }

        // Buckets are built after culling, so removed particles never take part in interactions or
        // density.
        rebuildBuckets();
        beforeInteractions();
        solveParticleInteractions();

        for (int i = 0; i < allParticles.size(); i++) {
            SmokeParticle particle = allParticles.get(i);
            // The offset is read again after the hooks and interactions rather than reusing the
            // value captured before them.
            Vector3d currentOffset = world.getOffset();

            // Particles that already have airDespawn set skip the check, so their despawn is not
            // started again.
            if (!particle.airDespawn && isInOpenAir(world.getLevel(), Mth.floor(particle.x + currentOffset.x), Mth.floor(particle.y + currentOffset.y), Mth.floor(particle.z + currentOffset.z))) {
                particle.startDespawn(DESPAWN_ANIMATION_TIME);
            }

            addParticleForces(particle, forceDiff);
            particle.integrate(world, collisionCache, forceDiff, movementDiff, effectiveDamping(particle), MAX_SPEED, GRAVITY_MODIFIER);
        }
    }

    @Override
    public void addChunkColumn(LongSet loadFireChunks, int chunkX, int chunkZ) {
        // The column's cached collision data is dropped before the parent class handles the chunk.
        collisionCache.invalidateColumn(chunkX, chunkZ);
        super.addChunkColumn(loadFireChunks, chunkX, chunkZ);
    }

    @Override
    public void removeChunkColumn(int chunkX, int chunkZ) {
        collisionCache.invalidateColumn(chunkX, chunkZ);
        super.removeChunkColumn(chunkX, chunkZ);
    }

    @Override
    public void clearFire() {
        collisionCache.clear();
        super.clearFire();
    }

    @Override
    public void invalidateCollision(BlockPos pos) {
        // Only the collision cache is touched. The parent class is not called here.
        collisionCache.invalidate(pos);
    }

    protected void beforeParticleForces(SmokeParticle particle, double diff, double worldX, double worldY, double worldZ) {
    }

    protected void beforeInteractions() {
    }

    protected abstract void interactSame(ObjectArrayList<SmokeParticle> particles);

    protected abstract void interactCross(ObjectArrayList<SmokeParticle> a, ObjectArrayList<SmokeParticle> b);

    protected abstract void addParticleForces(SmokeParticle particle, double diff);

    protected float effectiveDamping(SmokeParticle particle) {
        return particle.damping;
    }

    /**
     * Takes world coordinates, adjusts the world offset first, and stores the particle relative to
     * the resulting offset.
     */
    protected final SmokeParticle createParticle(double worldX, double worldY, double worldZ, float collisionRadius, float damping, float smokeSuppression, boolean volumetric, boolean fadeIn, SmokeParticleStyle style) {
        // Runs first so the list is below the limit before the new particle is added.
        enforceParticleLimit();
        world.adjustOffset(worldX, worldY, worldZ);
        Vector3d offset = world.getOffset();

        float lifetime;
        float despawnTime;

        if (volumetric) {
            // Each value is the base plus a uniform fraction of the variance. For example, base 10
            // and variance 4 give a value in [10, 14).
            lifetime = (float) (ConfigClient.particleLifetimeSmokeVolumetric + random.nextDouble() * ConfigClient.particleLifetimeVarianceSmokeVolumetric);
            despawnTime = (float) (ConfigClient.particleDespawnTimeSmokeVolumetric + random.nextDouble() * ConfigClient.particleDespawnTimeVarianceSmokeVolumetric);
        } else {
            lifetime = (float) (ConfigClient.particleLifetimeSmoke + random.nextDouble() * ConfigClient.particleLifetimeVarianceSmoke);
            despawnTime = (float) (ConfigClient.particleDespawnTimeSmoke + random.nextDouble() * ConfigClient.particleDespawnTimeVarianceSmoke);
        }

        // Reuses a pooled instance when one exists, and init resets all of its state.
        SmokeParticle particle = particlePool.pollLast();
        if (particle == null) {
            particle = new SmokeParticle();
        }
        particle.init(worldX - offset.x, worldY - offset.y, worldZ - offset.z, collisionRadius, 1f, damping, smokeSuppression, despawnTime, lifetime,
                SmokeDomain.encodeParticleId(style, random.nextInt()), fadeIn);
        allParticles.add(particle);
        return particle;
    }

    private void enforceParticleLimit() {
        // Clamped to at least 1 so a zero or negative setting still leaves room for the new
        // particle.
        int limit = Math.max(1, ConfigClient.smokeParticleLimit);
        // With a limit of 100 and 100 particles, one particle at the cursor is removed, leaving 99
        // so the new particle brings the count back to 100.
        while (allParticles.size() >= limit) {
            if (retirementCursor >= allParticles.size()) {
                retirementCursor = 0;
            }
            int removeIndex = retirementCursor++;
            // The swap-remove puts the last particle at removeIndex while the cursor has already
            // moved past it, so that particle is not the next one retired.
            removeParticle(removeIndex);
        }
    }

    private void removeParticle(int index) {
        int last = allParticles.size() - 1;
        SmokeParticle particle = allParticles.get(index);

        // Swap-remove takes constant time but does not keep the list order.
        if (index != last) {
            allParticles.set(index, allParticles.get(last));
        }
        allParticles.remove(last);

        // The pool holds at most max(256, limit) particles. Extra particles are simply dropped.
        int maxPooledParticles = Math.max(256, ConfigClient.smokeParticleLimit);
        if (particlePool.size() < maxPooledParticles) {
            particlePool.addLast(particle);
        }
    }

    private void rebuildBuckets() {
        // Last tick's buckets are emptied and returned to the pool before the map is rebuilt.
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
                if (bucket == null) {
                    bucket = new ParticleBucket();
                }
                // The bounding box starts at the first particle and grows with each later one. It
                // follows the particles' actual positions, which can be tighter than the cell.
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
            // Particles sharing a bucket count for 2 each, excluding the particle itself. For
            // example, 3 particles give (3-1)*2 = 4.
            bucket.densityContribution = Math.max(0, bucket.particles.size() - 1) * 2f;
        }

        for (int bucketIndex = 0; bucketIndex < activeBuckets.size(); bucketIndex++) {
            ParticleBucket bucket = activeBuckets.get(bucketIndex);
            interactSame(bucket.particles);

            for (int i = 0; i < FORWARD_NEIGHBOUR_X.length; i++) {
                long key = BlockPos.asLong(bucket.cellX + FORWARD_NEIGHBOUR_X[i], bucket.cellY + FORWARD_NEIGHBOUR_Y[i],
                        bucket.cellZ + FORWARD_NEIGHBOUR_Z[i]);
                ParticleBucket other = buckets.get(key);
                if (other == null) {
                    continue;
                }

                float densityWeight = NEIGHBOUR_DENSITY_WEIGHT[i];
                // Density is added to both buckets of the pair, because each pair is visited only
                // once. This happens before the bounds test, so neighbours too far apart to
                // interact still add density.
                bucket.densityContribution += other.particles.size() * densityWeight;
                other.densityContribution += bucket.particles.size() * densityWeight;

                if (!bucketBoundsCanInteract(bucket, other)) {
                    continue;
                }

                // The smaller list is always passed as the first argument.
                if (bucket.particles.size() <= other.particles.size()) {
                    interactCross(bucket.particles, other.particles);
                } else {
                    interactCross(other.particles, bucket.particles);
                }
            }
        }

        for (int i = 0; i < activeBuckets.size(); i++) {
            ParticleBucket bucket = activeBuckets.get(i);
            float densityContribution = bucket.densityContribution;
            for (int j = 0; j < bucket.particles.size(); j++) {
                // The sum is added to each particle's density, not assigned to it.
                bucket.particles.get(j).density += densityContribution;
            }
        }
    }

    /**
     * Per axis, the gap between the two boxes is 0 when they overlap. Any axis gap of 0.5 or more
     * rejects the pair early, then the squared distance must be below 0.25. For example, gaps of
     * 0.3, 0.3 and 0 give 0.18, which passes, while 0.3, 0.4 and 0 give exactly 0.25, which fails.
     */
    private static boolean bucketBoundsCanInteract(ParticleBucket a, ParticleBucket b) {
        double dx = Math.max(0.0, Math.max(a.minX - b.maxX, b.minX - a.maxX));
        if (dx >= 0.5) {
            return false;
        }
        double dy = Math.max(0.0, Math.max(a.minY - b.maxY, b.minY - a.maxY));
        if (dy >= 0.5) {
            return false;
        }
        double dz = Math.max(0.0, Math.max(a.minZ - b.maxZ, b.minZ - a.maxZ));
        return dz < 0.5 && dx * dx + dy * dy + dz * dz < 0.25;
    }

    @Override
    public final int particleCount() {
        return allParticles.size();
    }

    @Override
    public void clearParticles() {
        for (int i = 0; i < allParticles.size(); i++) {
            // Each particle's time is set to -1 rather than removed, so the lists and pools are
            // left as they are here.
            allParticles.get(i).time = -1f;
        }
    }

    @Override
    public void destroy() {
        // Empties every list, map, pool and cache and resets the cursor. Pooled objects are
        // dropped, not kept for reuse.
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
     * One occupied cell for the current tick. Its bounds are in offset-relative coordinates, and
     * densityContribution is rebuilt in each solveParticleInteractions pass.
     */
    private static final class ParticleBucket {
        private final ObjectArrayList<SmokeParticle> particles = new ObjectArrayList<>();
        private int cellX;
        private int cellY;
        private int cellZ;
        private float densityContribution;
        private double minX;
        private double minY;
        private double minZ;
        private double maxX;
        private double maxY;
        private double maxZ;
    }
}
