/*
 * The four physics modes a mob setting chooses between.
 */
package net.draverix.physics.settings.mobs;

public enum MobPhysicsType {
	OFF, BLOCKY, RAGDOLL, FRACTURED
}
