package net.draverix.physics.liquid;

import net.draverix.physics.PhysicsWorld;

/** Drives a liquid: places it when it is added and emits its particles each tick. */
public interface LiquidController {
    void init(PhysicsWorld world, Liquid liquid);

    void update(Liquid liquid, double delta);
}
