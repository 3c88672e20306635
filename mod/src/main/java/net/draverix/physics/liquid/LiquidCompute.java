/*
 * A liquid whose particles live in the world's liquid compute system instead of in this object.
 * Adding it registers its block position there as a source, each update lets the controller emit
 * particles that are forwarded to that system, and destroying it unregisters the source.
 */
package net.draverix.physics.liquid;

import net.draverix.physics.PhysicsWorld;

public final class LiquidCompute extends Liquid {
    /**
     * Set by add and cleared by the first destroy, so a source is unregistered at most once even
     * if both destroy overloads run.
     */
    private boolean registered;

    public LiquidCompute(LiquidController controller) {
        super(controller, false);
    }

    @Override
    public void add(PhysicsWorld world) {
        super.add(world);
        world.getLiquidComputeSystem().registerSource(this.blockPos);
        this.registered = true;
    }

    @Override
    public boolean update(PhysicsWorld world, double delta) {
        this.controller.update(this, delta);
        // Returns the inverse of sourceAlive, which the controller sets during the update just
        // made.
        return !this.sourceAlive;
    }

    @Override
    public int particleCount() {
        // Reports no particles and fills no instances, because the particles are held by the
        // compute system.
        return 0;
    }

    @Override
    public void spawnParticle(double x, double y, double z) {
        this.world.getLiquidComputeSystem().spawnParticle(x, y, z);
    }

    @Override
    public void spawnParticle(double x, double y, double z, int outletCode) {
        this.world.getLiquidComputeSystem().spawnParticle(x, y, z, outletCode);
    }

    @Override
    public int fillInstances(PhysicsWorld world, long address) {
        return 0;
    }

    @Override
    public void destroy() {
        this.destroy(this.world);
    }

    @Override
    public void destroy(PhysicsWorld world) {
        // Checking the flag first makes repeat calls do nothing.
        if (this.registered) {
            this.registered = false;
            world.getLiquidComputeSystem().unregisterSource(this.blockPos);
        }
    }
}
