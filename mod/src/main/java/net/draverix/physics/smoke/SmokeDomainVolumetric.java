/*
 * Implements the volumetric smoke model on top of SmokeParticleDomain. A tick with a usable step
 * advances simTime, lets the fire blocks in range emit particles at the configured chance, then
 * runs the inherited particle update. interactSame, interactCross and addParticleForces are
 * overridden here to add pairwise repulsion and a slow horizontal swirl. Every spawn path,
 * including spawnMovingParticle, goes through spawnParticle, which filters bad input before a
 * particle is created.
 */
package net.draverix.physics.smoke;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

/**
 * Volumetric smoke: round particles that rise from fire blocks, push each other apart and swirl
 * slowly, advanced once per physics tick.
 */
public class SmokeDomainVolumetric extends SmokeParticleDomain {
    /** Particles closer than this push each other apart. */
    private static final double INTERACTION_RANGE = 0.5;
    /**
     * At distance d the velocity change along the line between two particles is REPULSION * (1 - d
     * / INTERACTION_RANGE).
     */
    private static final float REPULSION = 0.4f;
    /**
     * The size of the horizontal velocity change each particle receives from addParticleForces.
     */
    private static final float SWIRL = 0.02f;

    /**
     * Seconds summed over accepted ticks. It only grows, and it drives the swirl angle.
     */
    protected double simTime;

    public SmokeDomainVolumetric(PhysicsWorld world) {
        super(world);
    }

    @Override
    protected void updateSmoke(double diff) {
        // NaN, infinite, zero and negative steps are skipped whole: no time passes and nothing
        // spawns or moves.
        if (!Double.isFinite(diff) || diff <= 0) return;
        this.simTime += diff;
        // The configured chance is clamped to [0, 1]. For example 1.5 acts as 1, and -0.2 acts as
        // 0, which stops emission.
        this.emitFireSmoke(Math.min(1, Math.max(0, ConfigClient.smokeFire)));
        this.updateParticleSystem(diff);
    }

    /** Each fire block in smoke range spawns one particle above it with the given chance. */
    protected void emitFireSmoke(float chance) {
        if (chance <= 0 || !ConfigClient.isSmokeSpawningEnabled(this.world.getLevel())) return;
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // The squared range lets distances be compared without a square root.
        double rangeSquared = ConfigClient.smokePhysicsRange * ConfigClient.smokePhysicsRange;
        for (Long2ObjectMap.Entry<LongSet> entry : this.fireColumns.long2ObjectEntrySet()) {
            // The column key holds chunk coordinates, and times 16 gives the world corner of the
            // column.
            int baseX = SectionPos.x(entry.getLongKey()) * 16;
            int baseZ = SectionPos.z(entry.getLongKey()) * 16;
            LongIterator iterator = entry.getValue().iterator();
            while (iterator.hasNext()) {
                long packed = iterator.nextLong();
                double x = baseX + BlockPos.getX(packed) + 0.5;
                // Packed y is absolute, so only x and z need the base. +0.5 centres the particle
                // on the block and +0.6 lifts it above the block's floor.
                double y = BlockPos.getY(packed) + 0.6;
                double z = baseZ + BlockPos.getZ(packed) + 0.5;
                // nextFloat is below 1, so a chance of 1 always spawns. A chance of 0.25 spawns
                // for a fire about once every four ticks.
                if (camera.distanceToSqr(x, y, z) > rangeSquared || this.random.nextFloat() >= chance) continue;
                // Up to 0.3 blocks of sideways jitter keeps particles from one fire from stacking.
                // Each particle is launched upward at full density.
                this.spawnParticle(x + this.random.nextFloat(-0.3f, 0.3f), y, z + this.random.nextFloat(-0.3f, 0.3f), 1, true);
            }
        }
    }

    @Override
    public void spawnParticle(double x, double y, double z, float densityScale, boolean addVelocity, SmokeParticleStyle style) {
        // The spawn is refused when smoke is off for this level, or for any non-finite position or
        // non-positive density, so no NaN enters the simulation.
        if (!ConfigClient.isSmokeSpawningEnabled(this.world.getLevel())
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Float.isFinite(densityScale) || densityScale <= 0) return;
        // The radius caps at 0.25. densityScale 0.5 gives 0.125, while densityScale 3 gives 0.25
        // and keeps renderScale 3.
        float radius = 0.25f * Math.min(densityScale, 1);
        SmokeParticle p = createParticle(x, y, z, radius, this.random.nextFloat(0.1f, 0.2f), 0, true, true, style);
        p.renderScale = densityScale;
        // The launch is mostly upward: 0.3 to 0.6 up and at most 0.1 on each horizontal axis.
        if (addVelocity) {
            p.velocityX = this.random.nextFloat(-0.1f, 0.1f);
            p.velocityY = this.random.nextFloat(0.3f, 0.6f);
            p.velocityZ = this.random.nextFloat(-0.1f, 0.1f);
        }
    }

    @Override
    public void spawnMovingParticle(double x, double y, double z, float densityScale, double velocityX, double velocityY, double velocityZ) {
        // spawnParticle returns nothing and may refuse, so a size change is the only sign a
        // particle was made. The new particle is then taken as the last entry.
        int oldSize = this.allParticles.size();
        this.spawnParticle(x, y, z, densityScale, false);
        if (this.allParticles.size() == oldSize) return;
        SmokeParticle p = this.allParticles.get(this.allParticles.size() - 1);
        // Non-finite velocity parts become 0 so they cannot spread through the repulsion.
        p.velocityX = Double.isFinite(velocityX) ? velocityX : 0;
        p.velocityY = Double.isFinite(velocityY) ? velocityY : 0;
        p.velocityZ = Double.isFinite(velocityZ) ? velocityZ : 0;
    }

    @Override
    protected void interactSame(ObjectArrayList<SmokeParticle> particles) {
        // Each unordered pair is visited once, with j starting after i, because repel already
        // changes both particles. n particles cost n(n - 1) / 2 checks.
        for (int i = 0; i < particles.size(); i++)
            for (int j = i + 1; j < particles.size(); j++)
                repel(particles.get(i), particles.get(j));
    }

    @Override
    protected void interactCross(ObjectArrayList<SmokeParticle> firstParticles, ObjectArrayList<SmokeParticle> secondParticles) {
        // Every particle of the first list meets every particle of the second exactly once.
        for (int i = 0; i < firstParticles.size(); i++)
            for (int j = 0; j < secondParticles.size(); j++)
                repel(firstParticles.get(i), secondParticles.get(j));
    }

    /** Pushes two particles apart, harder the closer they are; nothing beyond the interaction range. */
    private static void repel(SmokeParticle first, SmokeParticle second) {
        double dx = second.x - first.x;
        double dy = second.y - first.y;
        double dz = second.z - first.z;
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        // Pairs that are out of range or under about 1e-6 apart are skipped. Coincident particles
        // have no direction and would divide by nearly zero.
        if (distanceSquared >= INTERACTION_RANGE * INTERACTION_RANGE || distanceSquared < 1e-12) return;
        double distance = Math.sqrt(distanceSquared);
        // push is already divided by the distance, so dx * push is the unit direction times the
        // force. At d = 0.25 the change is 0.4 * 0.5 = 0.2, and at d = 0.5 it is 0.
        double push = REPULSION * (1 - distance / INTERACTION_RANGE) / distance;
        // Equal and opposite changes keep the pair's summed velocity unchanged.
        first.addVelocityChange(-dx * push, -dy * push, -dz * push);
        second.addVelocityChange(dx * push, dy * push, dz * push);
    }

    @Override
    protected void addParticleForces(SmokeParticle particle, double diff) {
        // The phase comes from the particle id, so each particle swirls its own way but steadily.
        // The angle grows 0.5 rad per simulated second, a full turn about every 12.6 s.
        double angle = hash01(particle.id) * Math.PI * 2 + this.simTime * 0.5;
        particle.addVelocityChange(Math.cos(angle) * SWIRL, 0, Math.sin(angle) * SWIRL);
    }

    /** A hash of the integer to [0, 1). */
    protected static float hash01(int value) {
        // Multiply and xor-shift rounds mix the input bits into h.
        int h = value * 0x9E3779B9;
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        // The top 24 bits over 2^24 give values from 0 to 1 - 2^-24. All of these are exact in a
        // float, so the result never rounds up to 1.
        return (h >>> 8) / (float) (1 << 24);
    }
}
