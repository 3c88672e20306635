package net.draverix.physics.smoke.fire;

/**
 * One model cube of a burning entity: its centre and its three half-extent axes in level space.
 */
public record MobFireEmitter(double centerX, double centerY, double centerZ,
		float axisXx, float axisXy, float axisXz,
		float axisYx, float axisYy, float axisYz,
		float axisZx, float axisZy, float axisZz) {
}
