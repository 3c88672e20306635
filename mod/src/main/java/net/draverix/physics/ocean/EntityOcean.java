package net.draverix.physics.ocean;

/** An entity's ocean state (the ocean mixins add it to entities). */
public interface EntityOcean {
}
