/*
 * Runs the inherited volumetric smoke simulation at a slowed rate in fixed steps, and outputs its
 * particles as pixelated sprites or packed instance data. updateSmoke turns frame time into whole
 * steps through an accumulator, emitting fire smoke and advancing the particle system on each
 * step. interpolation later combines the leftover accumulator with the render fraction to blend
 * sprites between steps. Spawning applies config limits, a coordinate range, chunk, fluid and
 * collision checks. The one mutable block position is shared by the validity check, spawning and
 * instance filling.
 */
package net.draverix.physics.smoke;

import java.nio.ByteBuffer;

import net.draverix.config.ConfigClient;
import net.draverix.physics.BlockUpdate;
import net.draverix.physics.PhysicsWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

public final class SmokeDomainPixelated extends SmokeDomainVolumetric {
    /**
     * Hard cap on live particles, applied even when the configured limit is higher.
     */
    private static final int CAPACITY = 4096;
    /**
     * Reused scratch position; spawnParticle relies on it still holding the coordinates that
     * validParticle last set.
     */
    private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
    private final SmokeSpriteWriter sprites = new SmokeSpriteWriter();
    /**
     * Scaled time not yet used up by whole steps; lastDiff keeps the last accepted delta for
     * interpolation.
     */
    private double accumulator;
    private double lastDiff;

    public SmokeDomainPixelated(PhysicsWorld world) {
        super(world);
    }

    @Override
    protected void updateSmoke(double diff) {
        // Non-finite or non-positive deltas are ignored, leaving accumulator and lastDiff
        // unchanged.
        if (!Double.isFinite(diff) || diff <= 0) return;
        this.lastDiff = diff;
        // Changed blocks are dropped from the collision cache before stepping, so this update's
        // queries see them.
        for (BlockUpdate update : getBlockUpdates()) this.collisionCache.invalidate(update.pos);
        // slowed-down simulation advanced in fixed steps, at most 8 per update
        this.accumulator += diff * PixelSmokeAppearance.SPEED;
        int steps = 0;
        // The epsilon lets a value that rounding left just below STEP still count as a step, and
        // the counter allows at most 8 steps per update.
        while (this.accumulator + 1.0e-12 >= PixelSmokeAppearance.STEP && steps++ < 8) {
            this.accumulator -= PixelSmokeAppearance.STEP;
            this.simTime += 0.005000000000000001;
            // Chance grows linearly with smokeFire, and negative values count as zero; smokeFire
            // 0.3 gives about 0.18, and from 1.65 upward the min below caps it at 1.
            float chance = (float) (0.18181818181818182 * Math.max(0, ConfigClient.smokeFire) / 0.3);
            this.emitFireSmoke(Math.min(1, chance));
            this.updateParticleSystem(0.005000000000000001, PixelSmokeAppearance.STEP);
        }
        // When the 8-step cap leaves a backlog, whole steps are discarded and only the fraction is
        // kept, so later updates do not try to catch up.
        if (this.accumulator >= PixelSmokeAppearance.STEP) this.accumulator %= PixelSmokeAppearance.STEP;
    }

    private double interpolation() {
        // Leftover time plus the scaled time predicted since the last update, as a fraction of one
        // step clamped to 0..1.
        double transientTime = this.accumulator + this.world.getRenderPercent() * this.lastDiff * PixelSmokeAppearance.SPEED;
        return Math.clamp(transientTime / PixelSmokeAppearance.STEP, 0, 1);
    }

    @Override
    protected boolean validParticle(SmokeParticle particle, double x, double y, double z) {
        // Keeps coordinates inside int range before they are floored into the block position.
        if (!validPosition(x, y, z)) return false;
        this.position.set(x, y, z);
        var level = this.world.getLevel();
        // Requires a loaded chunk, no fluid and no collision within a tiny radius.
        return level.hasChunkAt(this.position)
                && level.getFluidState(this.position).isEmpty()
                && this.collisionCache.query(level, x, y, z, 0.001, -1, 0) == 0;
    }

    private static boolean validPosition(double x, double y, double z) {
        return x > -2147483584 && x < 2147483583
                && y > -2147483584 && y < 2147483583
                && z > -2147483584 && z < 2147483583;
    }

    @Override
    protected void beforeParticleForces(SmokeParticle particle, double diff, double camX, double camY, double camZ) {
    }

    @Override
    public void spawnParticle(double x, double y, double z, float densityScale, boolean addVelocity, SmokeParticleStyle style) {
        // The limit is min(CAPACITY, max(1, config)): a config of 10000 gives 4096, and 0 gives 1.
        if (!ConfigClient.isSmokeSpawningEnabled(this.world.getLevel())
                || this.allParticles.size() >= Math.min(CAPACITY, Math.max(1, ConfigClient.smokeParticleLimit))
                || !validPosition(x, y, z) || !Float.isFinite(densityScale) || densityScale <= 0) return;
        // Base radius 0.15, scaled by density capped at 1 and jittered by ±25%.
        float radius = 0.15f * Math.min(densityScale, 1) * this.random.nextFloat(0.75f, 1.25f);
        // Besides validating, this sets position, and the open-air test below reads it; a second
        // query checks collision at the full radius.
        if (!this.validParticle(null, x, y, z)
                || this.collisionCache.query(this.world.getLevel(), x, y, z, radius, -1, 0) != 0) return;
        SmokeParticle particle = createParticle(x, y, z, radius, this.random.nextFloat(0.015f, 0.08f), 0, false, true, style);
        particle.pixelated = true;
        // Lifetime and despawn time are both cut to 55%.
        particle.time *= 0.55f;
        particle.despawnTime *= 0.55f;
        particle.spritePhase = random.nextFloat();
        // Hashing the id gives each particle a fixed variation; density 1 with hash 0.5 yields
        // 1.7, never below 0.25.
        particle.renderScale = Math.max(0.25f, 1.7f * Math.min(densityScale, 1) * (0.55f + 0.9f * hash01(particle.id ^ 0x51a0ce)));
        // Particles spawned in open air begin despawning at once.
        if (isInOpenAir(this.world.getLevel(), this.position.getX(), this.position.getY(), this.position.getZ())) particle.startDespawn(1.1f);
    }

    @Override
    public void spawnMovingParticle(double x, double y, double z, float densityScale, double velocityX, double velocityY, double velocityZ) {
        // Success is detected by a change in list size, and the new particle is then taken to be
        // the last element.
        int oldSize = this.allParticles.size();
        this.spawnParticle(x, y, z, densityScale, true);
        if (this.allParticles.size() == oldSize) return;
        SmokeParticle particle = this.allParticles.get(this.allParticles.size() - 1);
        // Non-finite velocities become zero; horizontal is clamped to ±3 and vertical to ±2.
        particle.velocityX = Double.isFinite(velocityX) ? Math.clamp(velocityX, -3, 3) : 0;
        particle.velocityY = Double.isFinite(velocityY) ? Math.clamp(velocityY, -2, 2) : 0;
        particle.velocityZ = Double.isFinite(velocityZ) ? Math.clamp(velocityZ, -3, 3) : 0;
    }

    @Override
    public int fillSpriteInstances(Vec3 camera, Matrix4f view, ByteBuffer buffer) {
        return this.sprites.write(this.allParticles, this.world, camera, view, buffer, this.interpolation());
    }

    @Override
    public int fillInstances(Vec3 camera, long ptr) {
        var offset = this.world.getOffset();
        for (var p : this.allParticles) {
            // Dividing by SPEED puts simulation time on the scale the appearance curves expect.
            float age = (float) (p.alive / PixelSmokeAppearance.SPEED);
            float remaining = (float) (Math.max(0, p.time) / PixelSmokeAppearance.SPEED);
            float scale = PixelSmokeAppearance.width(p.renderScale, age, remaining);
            float opacity = PixelSmokeAppearance.opacity(p.renderScale, age, remaining, p.averagedDensity, p.spritePhase);
            // Maps scale 0.25..5 onto 0..255; scale 2.625 gives 127.
            int viewProgress = (int) (Math.clamp((scale - 0.25f) / 4.75f, 0, 1) * 255f);
            // The world offset is added only for the light lookup; the positions written below are
            // left without it.
            this.position.set(p.x + offset.x, p.y + offset.y, p.z + offset.z);
            int light = p.getLight(this.world.getLevel(), this.position);
            MemoryUtil.memPutFloat(ptr, ((p.id) & 255));
            MemoryUtil.memPutFloat(ptr += 4, ((p.id >> 8) & 255));
            // Packs block light into the low nibble and sky light into the high nibble of a single
            // value.
            MemoryUtil.memPutFloat(ptr += 4, ((light >> 4) & 15) | ((light >> 16) & 240));
            MemoryUtil.memPutFloat(ptr += 4, viewProgress);
            MemoryUtil.memPutFloat(ptr += 4, (float) p.oldX);
            MemoryUtil.memPutFloat(ptr += 4, (float) p.oldY);
            MemoryUtil.memPutFloat(ptr += 4, (float) p.oldZ);
            MemoryUtil.memPutFloat(ptr += 4, Math.min(1, opacity * ConfigClient.smokeDensity));
            MemoryUtil.memPutFloat(ptr += 4, (float) p.x);
            MemoryUtil.memPutFloat(ptr += 4, (float) p.y);
            MemoryUtil.memPutFloat(ptr += 4, (float) p.z);
            MemoryUtil.memPutFloat(ptr += 4, p.averagedDensity);
            // Each particle takes twelve floats, or 48 bytes, so the pointer advances by that
            // stride.
            ptr += 4;
        }
        return this.allParticles.size();
    }
}
