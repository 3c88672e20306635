package net.draverix.physics.ocean;

/** An entity moved up and down by the ocean's waves (MixinEntityOcean gives every entity this). */
public interface EntityOcean {
	/** How far the waves lift the entity at the partial tick; 0 outside the ocean. */
	double getPhysicsYOffset(float partialTick);
}
