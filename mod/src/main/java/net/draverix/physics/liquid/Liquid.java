package net.draverix.physics.liquid;

import net.draverix.physics.PhysicsWorld;
import net.minecraft.core.BlockPos;

/** A liquid source in a physics world, emitting particles as its controller says. */
public abstract class Liquid {
    public BlockPos blockPos;
    /** While true the source keeps emitting; a liquid whose update returns true is removed. */
    public boolean sourceAlive;
    public short materialID;
    public final LiquidController controller;
    public PhysicsWorld world;
    /** Whether the particles are simulated on the CPU (false: on the GPU). */
    public final boolean cpuParticles;

    protected Liquid(LiquidController controller, boolean cpuParticles) {
        this.controller = controller;
        this.cpuParticles = cpuParticles;
    }

    public void add(PhysicsWorld world) {
        this.world = world;
        this.controller.init(world, this);
    }

    /** One tick; true when the liquid is done and is to be removed. */
    public abstract boolean update(PhysicsWorld world, double delta);

    public abstract int particleCount();

    public abstract void spawnParticle(double x, double y, double z);

    public abstract void spawnParticle(double x, double y, double z, int outletCode);

    public abstract int fillInstances(PhysicsWorld world, long address);

    public abstract void destroy();

    public abstract void destroy(PhysicsWorld world);
}
