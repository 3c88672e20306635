/*
 * Holds the state of one burning block face: its block coordinates, outward normal, center point,
 * two unit tangent axes spanning the face, four per-particle-type counts with matching float
 * remainders, and mutable fuel, temperature, light visibility and horizontal convection values.
 */
package net.draverix.physics.smoke.fire;

import net.minecraft.core.Direction;

final class FireFace {
	final FireFaceKey key;
	final int blockX;
	final int blockY;
	final int blockZ;
	final Direction normal;
	final double centerX;
	final double centerY;
	final double centerZ;
	boolean soulFire;
	final int tangentUx;
	final int tangentUy;
	final int tangentUz;
	final int tangentVx;
	final int tangentVy;
	final int tangentVz;
	float flameRemainder;
	float longFlameRemainder;
	float sparkRemainder;
	float emberRemainder;
	int flameCount;
	int longFlameCount;
	int sparkCount;
	int emberCount;
	float fuel = 0.72f;
	float temperature = 0.80f;
	float lightVisibility = 1.0f;
	float convectionX;
	float convectionZ;

	FireFace(FireFaceKey key, int blockX, int blockY, int blockZ, Direction normal, double centerX, double centerY, double centerZ, boolean soulFire) {
		this.key = key;
		this.blockX = blockX;
		this.blockY = blockY;
		this.blockZ = blockZ;
		this.normal = normal;
		this.centerX = centerX;
		this.centerY = centerY;
		this.centerZ = centerZ;
		this.soulFire = soulFire;

		// Tangents are axis-aligned and perpendicular to the normal: a Y normal gives U=(1,0,0),
		// V=(0,0,1); an X normal gives U=(0,1,0), V=(0,0,1); a Z normal gives U=(1,0,0),
		// V=(0,1,0).
		if (normal.getAxis() == Direction.Axis.Y) {
			tangentUx = 1;
			tangentUy = 0;
			tangentUz = 0;
			tangentVx = 0;
			tangentVy = 0;
			tangentVz = 1;
		} else if (normal.getAxis() == Direction.Axis.X) {
			tangentUx = 0;
			tangentUy = 1;
			tangentUz = 0;
			tangentVx = 0;
			tangentVy = 0;
			tangentVz = 1;
		} else {
			tangentUx = 1;
			tangentUy = 0;
			tangentUz = 0;
			tangentVx = 0;
			tangentVy = 1;
			tangentVz = 0;
		}
	}

	/**
	 * The switch expression must cover every FireParticleType constant, so adding a constant fails
	 * compilation until a case is added here.
	 */
	int count(FireParticleType type) {
		return switch (type) {
		case FLAMES -> flameCount;
		case FLAMES_LONG -> longFlameCount;
		case SPARKS -> sparkCount;
		case SLOW_EMBERS -> emberCount;
		};
	}

	/**
	 * Unlike count, this switch statement compiles without full coverage, so an unlisted type
	 * would leave all counts unchanged.
	 */
	void increment(FireParticleType type) {
		switch (type) {
		case FLAMES -> flameCount++;
		case FLAMES_LONG -> longFlameCount++;
		case SPARKS -> sparkCount++;
		case SLOW_EMBERS -> emberCount++;
		}
	}

	/**
	 * Each count is clamped at zero, so an extra decrement leaves 0 rather than going negative.
	 */
	void decrement(FireParticleType type) {
		switch (type) {
		case FLAMES -> flameCount = Math.max(0, flameCount - 1);
		case FLAMES_LONG -> longFlameCount = Math.max(0, longFlameCount - 1);
		case SPARKS -> sparkCount = Math.max(0, sparkCount - 1);
		case SLOW_EMBERS -> emberCount = Math.max(0, emberCount - 1);
		}
	}

}
