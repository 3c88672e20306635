/*
 * Simulates one smoke particle: its position and velocity, its remaining life and fade-out, wind
 * drift, collision against world block shapes, and a cached light value for rendering. A caller
 * sets the particle up with init. Each tick it then calls beginTick, adds pushes through
 * addVelocityChange, runs integrate, and checks isDead. Position is stored relative to the physics
 * world's offset, but integrate copies it into world-space collision fields while it moves and
 * resolves the particle. collideWithWorld hands the particle to the collision cache block by
 * block, and resolveFullBlock and resolveCollisionShape push it out of solid boxes and raise the
 * collided flag that the pass loop reads.
 */
package net.draverix.physics.smoke;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.StarterClient;
import net.draverix.physics.animation.CurveType;
import net.draverix.physics.wind.WeatherDomain;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

final class SmokeParticle {
    /**
     * Length of the shrink-out at the end of life; it is also the shortest lifetime init allows
     * and the despawn time used below the world floor.
     */
    private static final float DESPAWN_ANIMATION_TIME = 2.0F;
    /**
     * Extra push beyond exact contact, so the next overlap test (distance squared below radius
     * squared) fails and the particle does not re-collide with the same box.
     */
    private static final double COLLISION_EPSILON = 0.00001;
    /**
     * Bounce factor: a non-pixelated hit reverses 95% of the speed into the surface.
     */
    private static final double RESTITUTION = 0.95;

    /**
     * Local coordinates; adding physicsWorld.getOffset() gives world coordinates.
     */
    double x;
    double y;
    double z;
    double oldX;
    double oldY;
    double oldZ;
    double velocityX;
    double velocityY;
    double velocityZ;
    /**
     * Summed by addVelocityChange, clamped per axis in integrate, and cleared only when integrate
     * finishes all substeps.
     */
    double velocityChangeX;
    double velocityChangeY;
    double velocityChangeZ;
    float collisionRadius;
    float renderScale;
    /**
     * density is reset to 1 each tick; averagedDensity trails it with factor 0.94, e.g. density 3
     * over an average of 1 gives 3 + (1 - 3) * 0.94 = 1.12.
     */
    float density;
    float averagedDensity;
    float alive;
    float damping;
    float smokeSuppression;
    float despawnTime;
    /**
     * Remaining life; isDead reports true once it reaches 0.
     */
    float time;
    float radialInteractionMultiplier;
    float swirlInteractionMultiplier;
    int id;
    boolean airDespawn;
    boolean pixelated;
    float spritePhase;

    /**
     * Counts ticks so the cached brightness is dropped every fourth beginTick.
     */
    private int lightAge;
    private int cachedBrightness;
    /**
     * Long.MAX_VALUE marks that no brightness is cached.
     */
    private long cachedBrightnessPos = Long.MAX_VALUE;
    /**
     * World-space working position during integrate; it is written back to x, y, z minus the
     * offset only after every substep has run.
     */
    private double collisionX;
    private double collisionY;
    private double collisionZ;
    /**
     * Origin of the block whose boxes are being resolved, since forAllBoxes and the full cube give
     * block-local bounds.
     */
    private int collisionBlockX;
    private int collisionBlockY;
    private int collisionBlockZ;
    private boolean collided;

    /**
     * Resets motion, life, flags and the light cache for a fresh particle; collisionRadius has a
     * floor of 0.001 so that collideWithWorld's radius <= 0 kill path is not taken for a zero
     * input.
     */
    void init(
            double x,
            double y,
            double z,
            float collisionRadius,
            float renderScale,
            float damping,
            float smokeSuppression,
            float despawnTime,
            float lifetime,
            int id,
            boolean fadeIn
    ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.oldX = x;
        this.oldY = y;
        this.oldZ = z;
        this.velocityX = 0.0;
        this.velocityY = 0.0;
        this.velocityZ = 0.0;
        this.velocityChangeX = 0.0;
        this.velocityChangeY = 0.0;
        this.velocityChangeZ = 0.0;
        this.collisionRadius = Math.max(0.001F, collisionRadius);
        this.renderScale = renderScale;
        this.density = 1.0F;
        this.averagedDensity = 1.0F;
        // alive counts up from 0 when fading in, or starts at 5 otherwise.
        this.alive = fadeIn ? 0.0F : 5.0F;
        this.damping = damping;
        this.smokeSuppression = smokeSuppression;
        this.despawnTime = despawnTime;
        // Life is at least DESPAWN_ANIMATION_TIME, so a lifetime of 0.5 becomes 2 and the full
        // shrink curve can play.
        this.time = Math.max(DESPAWN_ANIMATION_TIME, lifetime);
        this.id = id;
        this.airDespawn = false;
        this.pixelated = false;
        this.lightAge = 0;
        this.cachedBrightness = 0;
        this.cachedBrightnessPos = Long.MAX_VALUE;
    }

    void beginTick(PhysicsWorld physicsWorld, double diff) {
        // Every fourth call, the cached light is dropped so that light changes are picked up even
        // if the particle stays in one block.
        if (++this.lightAge >= 4) {
            this.invalidateBrightness();
            this.lightAge = 0;
        }

        this.oldX = this.x;
        this.oldY = this.y;
        this.oldZ = this.z;
        this.alive += (float) diff;
        this.time -= (float) diff;
        this.averagedDensity = this.density + (this.averagedDensity - this.density) * 0.94F;
        this.density = 1.0F;

        // Once the world position falls below the level's minimum Y, the particle despawns; the
        // airDespawn flag stops this from running again each tick.
        if (!this.airDespawn && this.y + physicsWorld.getOffset().y < physicsWorld.getLevel().getMinY()) {
            this.startDespawn(DESPAWN_ANIMATION_TIME);
        }
    }

    /**
     * Non-finite position, velocity or radius also counts as dead, so a NaN from the physics is
     * removed rather than simulated.
     */
    boolean isDead() {
        return this.time <= 0.0F
                || !Double.isFinite(this.x)
                || !Double.isFinite(this.y)
                || !Double.isFinite(this.z)
                || !Double.isFinite(this.velocityX)
                || !Double.isFinite(this.velocityY)
                || !Double.isFinite(this.velocityZ)
                || !Float.isFinite(this.collisionRadius);
    }

    void startDespawn(float requestedTime) {
        // This can only shorten life: with time 10, despawnTime 3 and requestedTime 2, time
        // becomes min(10, max(2, 3)) = 3.
        this.time = Math.min(this.time, Math.max(requestedTime, this.despawnTime));
        this.airDespawn = true;
    }

    /**
     * Returns 1 while more than DESPAWN_ANIMATION_TIME of life remains, 0 at or below zero, and
     * otherwise the ease-out curve of time / 2, e.g. time 1 samples the curve at 0.5.
     */
    float getDespawnScale() {
        if (this.time > DESPAWN_ANIMATION_TIME) {
            return 1.0F;
        }
        if (this.time <= 0.0F) {
            return 0.0F;
        }

        return CurveType.Ease_out.getCurve().get(this.time / DESPAWN_ANIMATION_TIME);
    }

    void addVelocityChange(double x, double y, double z) {
        this.velocityChangeX += x;
        this.velocityChangeY += y;
        this.velocityChangeZ += z;
    }

    /**
     * Updates velocity from damping, gravity, the queued changes and wind, then moves in up to
     * four substeps and resolves collisions after each one. If a collision kills the particle, it
     * returns early without writing the position back or clearing the queued changes.
     */
    void integrate(
            PhysicsWorld physicsWorld,
            SmokeCollisionCache collisionCache,
            double forceDiff,
            double movementDiff,
            float effectiveDamping,
            float maxVelocityChange,
            float gravityModifier
    ) {
        Vector3f gravity = physicsWorld.getDynamicsWorld().getGravity();
        // Each axis of the queued change is clamped separately to ±maxVelocityChange, so one large
        // push cannot launch the particle.
        double changeX = Mth.clamp(this.velocityChangeX, -maxVelocityChange, maxVelocityChange);
        double changeY = Mth.clamp(this.velocityChangeY, -maxVelocityChange, maxVelocityChange);
        double changeZ = Mth.clamp(this.velocityChangeZ, -maxVelocityChange, maxVelocityChange);
        // Damping removes the effectiveDamping fraction of the current velocity, and gravity is
        // subtracted, so the particle accelerates opposite to the world's gravity vector, scaled
        // by gravityModifier.
        this.velocityX += (-this.velocityX * effectiveDamping) - (gravity.x * forceDiff * gravityModifier) + changeX;
        this.velocityY += (-this.velocityY * effectiveDamping) - (gravity.y * forceDiff * gravityModifier) + changeY;
        this.velocityZ += (-this.velocityZ * effectiveDamping) - (gravity.z * forceDiff * gravityModifier) + changeZ;
        this.applyWind(physicsWorld);

        this.collisionX = this.x + physicsWorld.getOffset().x;
        this.collisionY = this.y + physicsWorld.getOffset().y;
        this.collisionZ = this.z + physicsWorld.getOffset().z;
        double maximumMovement = Math.max(Math.abs(this.velocityX * movementDiff), Math.max(
                Math.abs(this.velocityY * movementDiff),
                Math.abs(this.velocityZ * movementDiff)
        ));
        // Each substep moves at most 0.75 of the radius (at least 0.01), capped at 4 steps. With
        // radius 0.2 the step is 0.15, so a move of 0.5 gives ceil(3.33) = 4 steps, and a move of
        // 1.0 gives 7, which is also capped to 4.
        int substeps = Mth.clamp((int) Math.ceil(maximumMovement / Math.max(this.collisionRadius * 0.75, 0.01F)), 1, 4);
        double substepTime = movementDiff / substeps;

        for (int i = 0; i < substeps; i++) {
            // Pixelated particles sweep one axis at a time, X then Y then Z, each from the
            // position already updated on the earlier axes. If the cache returns less than the
            // requested move, that axis's velocity is zeroed.
            if (this.pixelated) {
                double dx = collisionCache.query(physicsWorld.getLevel(), this.collisionX, this.collisionY, this.collisionZ,
                        this.collisionRadius, 0, this.velocityX * substepTime);
                this.collisionX += dx;
                if (Math.abs(dx - this.velocityX * substepTime) > 0.000001) {
                    this.velocityX = 0.0;
                }

                double dy = collisionCache.query(physicsWorld.getLevel(), this.collisionX, this.collisionY, this.collisionZ,
                        this.collisionRadius, 1, this.velocityY * substepTime);
                this.collisionY += dy;
                if (Math.abs(dy - this.velocityY * substepTime) > 0.000001) {
                    this.velocityY = 0.0;
                }

                double dz = collisionCache.query(physicsWorld.getLevel(), this.collisionX, this.collisionY, this.collisionZ,
                        this.collisionRadius, 2, this.velocityZ * substepTime);
                this.collisionZ += dz;
                if (Math.abs(dz - this.velocityZ * substepTime) > 0.000001) {
                    this.velocityZ = 0.0;
                }
            } else {
                // Other particles move freely and rely on collideWithWorld to push them back out
                // of any overlap.
                this.collisionX += this.velocityX * substepTime;
                this.collisionY += this.velocityY * substepTime;
                this.collisionZ += this.velocityZ * substepTime;
            }

            this.collideWithWorld(physicsWorld.getLevel(), collisionCache);
            // collideWithWorld sets time to 0 for invalid geometry; the rest is skipped so bad
            // coordinates are not written back.
            if (this.time <= 0.0F) {
                return;
            }
        }

        this.x = this.collisionX - physicsWorld.getOffset().x;
        this.y = this.collisionY - physicsWorld.getOffset().y;
        this.z = this.collisionZ - physicsWorld.getOffset().z;
        this.velocityChangeX = 0.0;
        this.velocityChangeY = 0.0;
        this.velocityChangeZ = 0.0;
    }

    /**
     * Adds wind sampled at the block of the committed position, before this tick's movement. It is
     * skipped when wind physics is off or the strength is non-finite or at most 0.001. Strength is
     * scaled by 0.35 and vertical wind by a further 0.2, so strength 1 adds 0.35 horizontally and
     * 0.07 vertically per unit of direction.
     */
    private void applyWind(PhysicsWorld physicsWorld) {
        if (!ConfigClient.windPhysics) {
            return;
        }

        WeatherDomain weather = physicsWorld.getWeatherDomain();
        int blockX = Mth.floor(this.collisionFreeWorldX(physicsWorld));
        int blockY = Mth.floor(this.collisionFreeWorldY(physicsWorld));
        int blockZ = Mth.floor(this.collisionFreeWorldZ(physicsWorld));
        float strength = weather.getWindStrength(blockX, blockY, blockZ);
        if (!Float.isFinite(strength) || strength <= 0.001F) {
            return;
        }

        Vector3f direction = weather.getWindDirection(blockX, blockY, blockZ);
        if (!Float.isFinite(direction.x) || !Float.isFinite(direction.y) || !Float.isFinite(direction.z)) {
            return;
        }

        strength *= 0.35F;
        this.velocityX += direction.x * strength;
        this.velocityY += direction.y * strength * 0.2F;
        this.velocityZ += direction.z * strength;
    }

    /**
     * Uses x rather than collisionX, so this is the last committed world position.
     */
    private double collisionFreeWorldX(PhysicsWorld physicsWorld) {
        return this.x + physicsWorld.getOffset().x;
    }

    private double collisionFreeWorldY(PhysicsWorld physicsWorld) {
        return this.y + physicsWorld.getOffset().y;
    }

    private double collisionFreeWorldZ(PhysicsWorld physicsWorld) {
        return this.z + physicsWorld.getOffset().z;
    }

    private void collideWithWorld(Level level, SmokeCollisionCache collisionCache) {
        double radius = this.collisionRadius;
        // A bad radius, or a coordinate whose sphere bounds reach the int range used by Mth.floor,
        // kills the particle instead of scanning a block range that cannot be expressed.
        if (radius <= 0.0
                || !Double.isFinite(radius)
                || !validCollisionCoordinate(this.collisionX, radius)
                || !validCollisionCoordinate(this.collisionY, radius)
                || !validCollisionCoordinate(this.collisionZ, radius)) {
            this.time = 0.0F;
            return;
        }

        // Shortcut for small spheres lying wholly inside one block cell that the cache reports
        // empty: no neighbour can touch them. For example, radius 0.2 with every fraction in [0.2,
        // 0.8] qualifies.
        if (radius < 0.5) {
            int centerX = Mth.floor(this.collisionX);
            int centerY = Mth.floor(this.collisionY);
            int centerZ = Mth.floor(this.collisionZ);
            double fractionX = this.collisionX - centerX;
            double fractionY = this.collisionY - centerY;
            double fractionZ = this.collisionZ - centerZ;
            if (fractionX >= radius
                    && fractionX <= 1.0 - radius
                    && fractionY >= radius
                    && fractionY <= 1.0 - radius
                    && fractionZ >= radius
                    && fractionZ <= 1.0 - radius
                    && collisionCache.isEmpty(level, centerX, centerY, centerZ)) {
                return;
            }
        }

        // A second pass runs only if the first pushed the particle, since a push out of one box
        // can move it into another; after two passes any overlap that is left stays.
        for (int pass = 0; pass < 2; pass++) {
            this.collided = false;
            // Block range covered by the sphere's bounding box; it is recomputed each pass because
            // the position may have moved.
            int minX = Mth.floor(this.collisionX - radius);
            int minY = Mth.floor(this.collisionY - radius);
            int minZ = Mth.floor(this.collisionZ - radius);
            int maxX = Mth.floor(this.collisionX + radius);
            int maxY = Mth.floor(this.collisionY + radius);
            int maxZ = Mth.floor(this.collisionZ + radius);

            for (int blockX = minX; blockX <= maxX; blockX++) {
                for (int blockY = minY; blockY <= maxY; blockY++) {
                    for (int blockZ = minZ; blockZ <= maxZ; blockZ++) {
                        collisionCache.collideBlock(this, level, blockX, blockY, blockZ);
                    }
                }
            }

            if (!this.collided) {
                break;
            }
        }
    }

    private static boolean validCollisionCoordinate(double coordinate, double radius) {
        return coordinate - radius > Integer.MIN_VALUE && coordinate + radius < Integer.MAX_VALUE;
    }

    /**
     * Treats the block as a full unit cube.
     */
    void resolveFullBlock(int blockX, int blockY, int blockZ) {
        this.collisionBlockX = blockX;
        this.collisionBlockY = blockY;
        this.collisionBlockZ = blockZ;
        this.resolveCollisionBox(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
    }

    void resolveCollisionShape(VoxelShape shape, int blockX, int blockY, int blockZ) {
        this.collisionBlockX = blockX;
        this.collisionBlockY = blockY;
        this.collisionBlockZ = blockZ;
        // Shape boxes arrive in block-local coordinates; resolveCollisionBox shifts them by the
        // stored block origin.
        shape.forAllBoxes(this::resolveCollisionBox);
    }

    /**
     * Tests the sphere against one box using the closest point on the box. It pushes the centre
     * out, reflects the inward velocity, and sets collided.
     */
    private void resolveCollisionBox(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        minX += this.collisionBlockX;
        minY += this.collisionBlockY;
        minZ += this.collisionBlockZ;
        maxX += this.collisionBlockX;
        maxY += this.collisionBlockY;
        maxZ += this.collisionBlockZ;

        double closestX = Mth.clamp(this.collisionX, minX, maxX);
        double closestY = Mth.clamp(this.collisionY, minY, maxY);
        double closestZ = Mth.clamp(this.collisionZ, minZ, maxZ);
        double normalX = this.collisionX - closestX;
        double normalY = this.collisionY - closestY;
        double normalZ = this.collisionZ - closestZ;
        double distanceSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
        double radius = this.collisionRadius;
        // No overlap when the closest point is at least one radius away.
        if (distanceSquared >= radius * radius) {
            return;
        }

        double push;
        // Centre outside the box: push along the direction from the closest point by the overlap
        // depth, e.g. radius 0.3 at distance 0.1 gives a push of 0.2 plus the epsilon.
        if (distanceSquared > 1e-12) {
            double distance = Math.sqrt(distanceSquared);
            double inverseDistance = 1.0 / distance;
            normalX *= inverseDistance;
            normalY *= inverseDistance;
            normalZ *= inverseDistance;
            push = radius - distance + COLLISION_EPSILON;
        } else {
            // Center lies inside the box: push out through the nearest face
            double distanceToMinX = this.collisionX - minX;
            double distanceToMaxX = maxX - this.collisionX;
            double distanceToMinY = this.collisionY - minY;
            double distanceToMaxY = maxY - this.collisionY;
            double distanceToMinZ = this.collisionZ - minZ;
            double distanceToMaxZ = maxZ - this.collisionZ;
            // Because the comparisons are strict, ties keep the earlier face in the order -X, +X,
            // -Y, +Y, -Z, +Z.
            double nearest = distanceToMinX;
            normalX = -1.0;
            normalY = 0.0;
            normalZ = 0.0;

            if (distanceToMaxX < nearest) {
                nearest = distanceToMaxX;
                normalX = 1.0;
            }
            if (distanceToMinY < nearest) {
                nearest = distanceToMinY;
                normalX = 0.0;
                normalY = -1.0;
            }
            if (distanceToMaxY < nearest) {
                nearest = distanceToMaxY;
                normalX = 0.0;
                normalY = 1.0;
            }
            if (distanceToMinZ < nearest) {
                nearest = distanceToMinZ;
                normalX = 0.0;
                normalY = 0.0;
                normalZ = -1.0;
            }
            if (distanceToMaxZ < nearest) {
                nearest = distanceToMaxZ;
                normalX = 0.0;
                normalY = 0.0;
                normalZ = 1.0;
            }
            // Moves the centre to the nearest face and then a full radius beyond it.
            push = radius + nearest + COLLISION_EPSILON;
        }

        this.collisionX += normalX * push;
        this.collisionY += normalY * push;
        this.collisionZ += normalZ * push;

        double normalVelocity = this.velocityX * normalX + this.velocityY * normalY + this.velocityZ * normalZ;
        // Only motion into the surface is changed. A pixelated particle loses its normal speed,
        // while the others bounce: a normal velocity of -1 gives a response of -1.95, leaving
        // +0.95.
        if (normalVelocity < 0.0) {
            double response = (this.pixelated ? 1.0 : 1.0 + RESTITUTION) * normalVelocity;
            this.velocityX -= response * normalX;
            this.velocityY -= response * normalY;
            this.velocityZ -= response * normalZ;
        }

        this.collided = true;
    }

    /**
     * Returns packed light for the particle's block, reusing the cached value when the packed
     * position matches and caching is enabled. An occluding block borrows light from its first
     * open neighbour, or gets 0 if none is open.
     */
    int getLight(Level level, BlockPos.MutableBlockPos blockPos) {
        long packed = BlockPos.MutableBlockPos.asLong(blockPos.getX(), blockPos.getY(), blockPos.getZ());
        if (!StarterClient.disableLightingCache && this.cachedBrightnessPos == packed) {
            return this.cachedBrightness;
        }

        int x = blockPos.getX();
        int y = blockPos.getY();
        int z = blockPos.getZ();
        BlockState state = level.getBlockState(blockPos);
        int brightness = 0;
        if (!state.canOcclude()) {
            brightness = LightCoordsUtil.getLightCoords(level, blockPos);
        } else {
            brightness = lightFromOpenNeighbour(level, blockPos, x, y, z);
        }
        // The neighbour search moves blockPos around, so it is put back to the caller's position.
        blockPos.set(x, y, z);

        if (!StarterClient.disableLightingCache) {
            this.cachedBrightness = brightness;
            this.cachedBrightnessPos = packed;
        }

        return brightness;
    }

    /**
     * Checks neighbours in the order up, down, z - 1, x + 1, z + 1, x - 1, and takes light from
     * the first one whose block state does not occlude.
     */
    private static int lightFromOpenNeighbour(Level level, BlockPos.MutableBlockPos blockPos, int x, int y, int z) {
        if (!level.getBlockState(blockPos.set(x, y + 1, z)).canOcclude()) {
            return LightCoordsUtil.getLightCoords(level, blockPos);
        }
        if (!level.getBlockState(blockPos.set(x, y - 1, z)).canOcclude()) {
            return LightCoordsUtil.getLightCoords(level, blockPos);
        }
        if (!level.getBlockState(blockPos.set(x, y, z - 1)).canOcclude()) {
            return LightCoordsUtil.getLightCoords(level, blockPos);
        }
        if (!level.getBlockState(blockPos.set(x + 1, y, z)).canOcclude()) {
            return LightCoordsUtil.getLightCoords(level, blockPos);
        }
        if (!level.getBlockState(blockPos.set(x, y, z + 1)).canOcclude()) {
            return LightCoordsUtil.getLightCoords(level, blockPos);
        }
        if (!level.getBlockState(blockPos.set(x - 1, y, z)).canOcclude()) {
            return LightCoordsUtil.getLightCoords(level, blockPos);
        }
        return 0;
    }

    /**
     * Forces the next getLight call to recompute.
     */
    void invalidateBrightness() {
        this.cachedBrightnessPos = Long.MAX_VALUE;
    }
}
