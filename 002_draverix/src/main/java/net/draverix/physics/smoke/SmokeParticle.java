/*
 * Simulates one smoke particle whose position lives in a physics-world frame that is shifted from
 * level coordinates by the world's offset. Each tick, beginTick snapshots the position, ages the
 * particle and decays its density average. Callers accumulate pushes through addVelocityChange,
 * and integrate then applies them with damping, gravity and wind. Integrate moves the particle in
 * up to four substeps in level coordinates, handing itself to the collision cache, whose contacts
 * reach the two resolve methods. Lifetime counts down in time, with a fade over the final two
 * seconds, and lighting is cached for the last sampled block position.
 */
package net.draverix.physics.smoke;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.StarterClient;
import net.draverix.physics.animation.CurveType;
import net.draverix.physics.wind.WeatherDomain;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

final class SmokeParticle
{
    /**
     * Length of the closing fade window, in the same units as the tick diff; init also uses it as
     * the shortest allowed lifetime.
     */
    private static final float DESPAWN_ANIMATION_TIME = 2.0F;
    /**
     * Extra push so a resolved particle ends slightly beyond the contact distance, which the
     * strict distance test then treats as no longer touching.
     */
    private static final double COLLISION_EPSILON = 1.0E-5D;
    /**
     * Share of the into-surface speed that is kept when reflected: a normal velocity of -2 gives a
     * response of -3.9, leaving +1.9 along the normal.
     */
    private static final double RESTITUTION = 0.95D;

    /** Position in physics world coordinates. */
    double x, y, z;
    /**
     * Position at the start of the current tick, in the same frame as x, y, z.
     */
    double oldX, oldY, oldZ;

    /** Velocity in physics world coordinates. */
    double velocityX, velocityY, velocityZ;
    /**
     * Sum of velocity changes gathered during a tick; integrate clamps each axis separately and
     * then clears it.
     */
    double velocityChangeX, velocityChangeY, velocityChangeZ;

    /**
     * init keeps this at 0.001 or more.
     */
    float collisionRadius;
    float renderScale;
    float density;
    /**
     * Exponential average of density: each beginTick keeps 94% of the old gap, so density 3
     * against an average of 1 yields 1.12.
     */
    float averagedDensity;
    /**
     * Counts up by each tick's diff, starting at 0 when fading in and at 5 otherwise.
     */
    float alive;
    float damping;
    float smokeSuppression;
    /**
     * Floor for the remaining time whenever a despawn is requested.
     */
    float despawnTime;
    /**
     * Remaining lifetime; the particle is dead once this reaches zero or below.
     */
    float time;
    float radialInteractionMultiplier;
    float swirlInteractionMultiplier;
    int id;
    /**
     * Set once a despawn has begun, so beginTick stops re-requesting one for particles below the
     * world.
     */
    boolean airDespawn;

    private int cachedBrightness;
    /**
     * Long.MAX_VALUE marks that no brightness is cached.
     */
    private long cachedBrightnessPos = Long.MAX_VALUE;

    /**
     * Working position in level coordinates, valid only while integrate runs its substeps.
     */
    private double collisionX;
    private double collisionY;
    private double collisionZ;
    /**
     * Origin of the block currently being resolved; resolveCollisionBox adds it to block-local box
     * bounds.
     */
    private int collisionBlockX;
    private int collisionBlockY;
    private int collisionBlockZ;
    /**
     * Set by any box contact and cleared at the start of each collision pass.
     */
    private boolean collided;

    /**
     * Resets every field, including the brightness cache, so an instance can be initialised again;
     * lifetime is raised to at least the fade window.
     */
    void init(double x, double y, double z, float collisionRadius, float renderScale, float damping,
            float smokeSuppression, float despawnTime, float lifetime, int id, boolean fadeIn)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.oldX = x;
        this.oldY = y;
        this.oldZ = z;

        this.velocityX = 0.0D;
        this.velocityY = 0.0D;
        this.velocityZ = 0.0D;
        this.velocityChangeX = 0.0D;
        this.velocityChangeY = 0.0D;
        this.velocityChangeZ = 0.0D;

        this.collisionRadius = Math.max(0.001F, collisionRadius);
        this.renderScale = renderScale;
        this.density = 1.0F;
        this.averagedDensity = 1.0F;
        this.alive = fadeIn ? 0.0F : 5.0F;
        this.damping = damping;
        this.smokeSuppression = smokeSuppression;
        this.despawnTime = despawnTime;
        this.time = Math.max(DESPAWN_ANIMATION_TIME, lifetime);
        this.id = id;
        this.airDespawn = false;
        this.cachedBrightness = 0;
        this.cachedBrightnessPos = Long.MAX_VALUE;
    }

    void beginTick(PhysicsWorld physics, double diff)
    {
        this.oldX = this.x;
        this.oldY = this.y;
        this.oldZ = this.z;
        this.alive += (float) diff;
        this.time -= (float) diff;
        // Must read density before the next line resets it to 1 for re-accumulation during this
        // tick.
        this.averagedDensity = this.density + (this.averagedDensity - this.density) * 0.94F;
        this.density = 1.0F;

        // Converts y to level coordinates before comparing against the level's lowest build
        // height.
        if (!this.airDespawn
                && this.y + physics.getOffset().y < physics.getLevel().getMinBuildHeight())
        {
            startDespawn(DESPAWN_ANIMATION_TIME);
        }
    }

    boolean isDead()
    {
        return this.time <= 0.0F;
    }

    /**
     * Can only shorten life: with time 10, a request of 2 and despawnTime 3, time becomes 3; with
     * time 1 it stays 1.
     */
    void startDespawn(float requestedTime)
    {
        this.time = Math.min(this.time, Math.max(requestedTime, this.despawnTime));
        this.airDespawn = true;
    }

    /**
     * Returns 1 above the fade window, 0 once dead, and otherwise the ease-out curve at the
     * remaining fraction, so time 1 samples the curve at 0.5.
     */
    float getDespawnScale()
    {
        if (this.time > DESPAWN_ANIMATION_TIME)
        {
            return 1.0F;
        }
        if (this.time <= 0.0F)
        {
            return 0.0F;
        }
        return CurveType.Ease_out.getCurve().get(this.time / DESPAWN_ANIMATION_TIME);
    }

    void addVelocityChange(double velocityChangeX, double velocityChangeY, double velocityChangeZ)
    {
        this.velocityChangeX += velocityChangeX;
        this.velocityChangeY += velocityChangeY;
        this.velocityChangeZ += velocityChangeZ;
    }

    /**
     * Velocity loses effectiveDamping as a fraction of itself and adds gravity negated and scaled
     * by forceDiff and gravityModifier, plus the clamped change. The result is then moved over
     * movementDiff with collisions, and the accumulated change is cleared.
     */
    void integrate(PhysicsWorld physics, SmokeCollisionCache collisionCache, double forceDiff,
            double movementDiff, float effectiveDamping, float maxVelocityChange, float gravityModifier)
    {
        Vector3f gravity = physics.getDynamicsWorld().getGravity();

        double changeX = Mth.clamp(this.velocityChangeX, -maxVelocityChange, maxVelocityChange);
        double changeY = Mth.clamp(this.velocityChangeY, -maxVelocityChange, maxVelocityChange);
        double changeZ = Mth.clamp(this.velocityChangeZ, -maxVelocityChange, maxVelocityChange);
        this.velocityX += -this.velocityX * effectiveDamping
                - gravity.x * forceDiff * gravityModifier + changeX;
        this.velocityY += -this.velocityY * effectiveDamping
                - gravity.y * forceDiff * gravityModifier + changeY;
        this.velocityZ += -this.velocityZ * effectiveDamping
                - gravity.z * forceDiff * gravityModifier + changeZ;
        // Wind is sampled at the pre-move position, since x, y, z are updated only after the
        // substeps.
        applyWind(physics);

        this.collisionX = this.x + physics.getOffset().x;
        this.collisionY = this.y + physics.getOffset().y;
        this.collisionZ = this.z + physics.getOffset().z;

        // Substeps are the largest per-axis displacement over 0.75 of the radius, floored at 0.01,
        // and kept between 1 and 4. For example, radius 0.2, speed 1 and movementDiff 0.5 give 0.5
        // / 0.15 = 3.33, so 4 substeps of 0.125 each.
        double maximumMovement = Math.max(Math.abs(this.velocityX * movementDiff),
                Math.max(Math.abs(this.velocityY * movementDiff), Math.abs(this.velocityZ * movementDiff)));
        int substeps = Mth.clamp((int)Math.ceil(
                maximumMovement / Math.max(this.collisionRadius * 0.75D, 0.01F)), 1, 4);
        double substepTime = movementDiff / substeps;

        for (int i = 0; i < substeps; i++)
        {
            this.collisionX += this.velocityX * substepTime;
            this.collisionY += this.velocityY * substepTime;
            this.collisionZ += this.velocityZ * substepTime;
            collideWithWorld(physics.getLevel(), collisionCache);
        }

        // Converts the resolved level position back to the physics frame.
        this.x = this.collisionX - physics.getOffset().x;
        this.y = this.collisionY - physics.getOffset().y;
        this.z = this.collisionZ - physics.getOffset().z;
        this.velocityChangeX = 0.0D;
        this.velocityChangeY = 0.0D;
        this.velocityChangeZ = 0.0D;
    }

    /**
     * Skipped when wind physics is off or the local strength is at most 0.001. Otherwise the
     * horizontal push is 0.35 of the strength and the vertical push a further 0.2 of that, i.e.
     * 0.07.
     */
    private void applyWind(PhysicsWorld physics)
    {
        if (!ConfigClient.windPhysics)
        {
            return;
        }

        WeatherDomain weather = physics.getWeatherDomain();
        int blockX = Mth.floor(collisionFreeWorldX(physics));
        int blockY = Mth.floor(collisionFreeWorldY(physics));
        int blockZ = Mth.floor(collisionFreeWorldZ(physics));
        float strength = weather.getWindStrength(blockX, blockY, blockZ);

        if (strength <= 0.001F)
        {
            return;
        }

        Vector3f direction = weather.getWindDirection(blockX, blockY, blockZ);
        strength *= 0.35F;
        this.velocityX += direction.x * strength;
        this.velocityY += direction.y * strength * 0.2F;
        this.velocityZ += direction.z * strength;
    }

    private double collisionFreeWorldX(PhysicsWorld physics)
    {
        return this.x + physics.getOffset().x;
    }

    private double collisionFreeWorldY(PhysicsWorld physics)
    {
        return this.y + physics.getOffset().y;
    }

    private double collisionFreeWorldZ(PhysicsWorld physics)
    {
        return this.z + physics.getOffset().z;
    }

    /**
     * A particle smaller than half a block takes a fast path: if its sphere fits inside a single
     * block cell that the cache reports empty, nothing is tested. Otherwise up to two passes test
     * every block the sphere's bounds overlap. The second pass re-checks after pushes from the
     * first have moved the particle, and either pass ends the method once it finds no contact.
     */
    private void collideWithWorld(Level level, SmokeCollisionCache collisionCache)
    {
        double radius = this.collisionRadius;

        if (radius < 0.5D)
        {
            int centerX = Mth.floor(this.collisionX);
            int centerY = Mth.floor(this.collisionY);
            int centerZ = Mth.floor(this.collisionZ);
            double fractionX = this.collisionX - centerX;
            double fractionY = this.collisionY - centerY;
            double fractionZ = this.collisionZ - centerZ;

            // Each fraction lies in [0, 1), so these bounds hold only when the sphere stays clear
            // of all six faces of its cell.
            if (fractionX >= radius && fractionX <= 1.0D - radius
                    && fractionY >= radius && fractionY <= 1.0D - radius
                    && fractionZ >= radius && fractionZ <= 1.0D - radius
                    && collisionCache.isEmpty(level, centerX, centerY, centerZ))
            {
                return;
            }
        }

        for (int pass = 0; pass < 2; pass++)
        {
            this.collided = false;
            int minX = Mth.floor(this.collisionX - radius);
            int minY = Mth.floor(this.collisionY - radius);
            int minZ = Mth.floor(this.collisionZ - radius);
            int maxX = Mth.floor(this.collisionX + radius);
            int maxY = Mth.floor(this.collisionY + radius);
            int maxZ = Mth.floor(this.collisionZ + radius);

            for (int blockX = minX; blockX <= maxX; blockX++)
            {
                for (int blockY = minY; blockY <= maxY; blockY++)
                {
                    for (int blockZ = minZ; blockZ <= maxZ; blockZ++)
                    {
                        collisionCache.collideBlock(this, level, blockX, blockY, blockZ);
                    }
                }
            }

            if (!this.collided)
            {
                return;
            }
        }
    }

    /**
     * Treats the block as a unit cube at its origin.
     */
    void resolveFullBlock(int blockX, int blockY, int blockZ)
    {
        this.collisionBlockX = blockX;
        this.collisionBlockY = blockY;
        this.collisionBlockZ = blockZ;
        resolveCollisionBox(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);
    }

    /**
     * Records the origin first, because the shape's boxes are given in block-local coordinates.
     */
    void resolveCollisionShape(VoxelShape shape, int blockX, int blockY, int blockZ)
    {
        this.collisionBlockX = blockX;
        this.collisionBlockY = blockY;
        this.collisionBlockZ = blockZ;
        shape.forAllBoxes(this::resolveCollisionBox);
    }

    /**
     * Tests the sphere against one box via the box point closest to the particle centre, and
     * returns without change when that point is at least a radius away.
     */
    private void resolveCollisionBox(double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ)
    {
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

        if (distanceSquared >= radius * radius)
        {
            return;
        }

        double push;

        // When the centre lies outside the box, the push moves along the closest-point direction
        // until the distance equals radius plus epsilon.
        if (distanceSquared > 1.0E-12D)
        {
            double distance = Math.sqrt(distanceSquared);
            double inverseDistance = 1.0D / distance;
            normalX *= inverseDistance;
            normalY *= inverseDistance;
            normalZ *= inverseDistance;
            push = radius - distance + COLLISION_EPSILON;
        }
        else
        {
            // When the centre lies inside the box, it is pushed out through the nearest face, by
            // that depth plus the radius. Ties go to the face checked first because each test is
            // strict, in the order minX, maxX, minY, maxY, minZ, maxZ.
            double distanceToMinX = this.collisionX - minX;
            double distanceToMaxX = maxX - this.collisionX;
            double distanceToMinY = this.collisionY - minY;
            double distanceToMaxY = maxY - this.collisionY;
            double distanceToMinZ = this.collisionZ - minZ;
            double distanceToMaxZ = maxZ - this.collisionZ;
            double nearest = distanceToMinX;
            normalX = -1.0D;
            normalY = 0.0D;
            normalZ = 0.0D;

            if (distanceToMaxX < nearest)
            {
                nearest = distanceToMaxX;
                normalX = 1.0D;
            }

            if (distanceToMinY < nearest)
            {
                nearest = distanceToMinY;
                normalX = 0.0D;
                normalY = -1.0D;
            }

            if (distanceToMaxY < nearest)
            {
                nearest = distanceToMaxY;
                normalX = 0.0D;
                normalY = 1.0D;
            }

            if (distanceToMinZ < nearest)
            {
                nearest = distanceToMinZ;
                normalX = 0.0D;
                normalY = 0.0D;
                normalZ = -1.0D;
            }

            if (distanceToMaxZ < nearest)
            {
                nearest = distanceToMaxZ;
                normalX = 0.0D;
                normalY = 0.0D;
                normalZ = 1.0D;
            }

            push = radius + nearest + COLLISION_EPSILON;
        }

        this.collisionX += normalX * push;
        this.collisionY += normalY * push;
        this.collisionZ += normalZ * push;

        // Only velocity heading into the surface is reflected; a particle already moving away
        // keeps its velocity.
        double normalVelocity = this.velocityX * normalX + this.velocityY * normalY
                + this.velocityZ * normalZ;
        if (normalVelocity < 0.0D)
        {
            double response = (1.0D + RESTITUTION) * normalVelocity;
            this.velocityX -= response * normalX;
            this.velocityY -= response * normalY;
            this.velocityZ -= response * normalZ;
        }

        this.collided = true;
    }

    /**
     * Returns the cached value when the packed position matches and caching is enabled. An
     * occluding block instead borrows the light of its first non-occluding neighbour, in the order
     * up, down, north, east, south, west. When all six occlude, the result is 0.
     */
    int getLight(Level level, BlockPos.MutableBlockPos blockPos)
    {
        // Packed before blockPos is mutated below, so the cache key is the requested position.
        long packed = BlockPos.MutableBlockPos.asLong(blockPos.getX(), blockPos.getY(), blockPos.getZ());

        if (!StarterClient.disableLightingCache && this.cachedBrightnessPos == packed)
        {
            return this.cachedBrightness;
        }

        int x = blockPos.getX();
        int y = blockPos.getY();
        int z = blockPos.getZ();
        BlockState state = level.getBlockState(blockPos);
        int brightness = 0;

        if (!state.canOcclude())
        {
            brightness = LevelRenderer.getLightColor(level, blockPos);
        }
        else
        {
            if (!level.getBlockState(blockPos.set(x, y + 1, z)).canOcclude())
            {
                brightness = LevelRenderer.getLightColor(level, blockPos);
            }
            else if (!level.getBlockState(blockPos.set(x, y - 1, z)).canOcclude())
            {
                brightness = LevelRenderer.getLightColor(level, blockPos);
            }
            else if (!level.getBlockState(blockPos.set(x, y, z - 1)).canOcclude())
            {
                brightness = LevelRenderer.getLightColor(level, blockPos);
            }
            else if (!level.getBlockState(blockPos.set(x + 1, y, z)).canOcclude())
            {
                brightness = LevelRenderer.getLightColor(level, blockPos);
            }
            else if (!level.getBlockState(blockPos.set(x, y, z + 1)).canOcclude())
            {
                brightness = LevelRenderer.getLightColor(level, blockPos);
            }
            else if (!level.getBlockState(blockPos.set(x - 1, y, z)).canOcclude())
            {
                brightness = LevelRenderer.getLightColor(level, blockPos);
            }
        }

        // Restores the caller's mutable position, which the neighbour checks changed.
        blockPos.set(x, y, z);

        if (!StarterClient.disableLightingCache)
        {
            this.cachedBrightness = brightness;
            this.cachedBrightnessPos = packed;
        }

        return brightness;
    }

    /**
     * Forces the next getLight call to sample the level again, whatever position it asks for.
     */
    void invalidateBrightness()
    {
        this.cachedBrightnessPos = Long.MAX_VALUE;
    }
}
