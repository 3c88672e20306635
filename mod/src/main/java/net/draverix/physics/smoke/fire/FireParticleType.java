package net.draverix.physics.smoke.fire;

/** The kinds of fire particle; each has its own pool and draw, told apart in the shader by shaderId. */
public enum FireParticleType {
	FLAMES,
	FLAMES_LONG,
	SPARKS,
	SLOW_EMBERS;

	public float shaderId() {
		return this.ordinal();
	}
}
