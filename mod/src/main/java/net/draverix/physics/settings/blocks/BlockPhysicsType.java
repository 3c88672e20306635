/*
 * Lists the ways BlockSetting can handle a kind of block.
 */
package net.draverix.physics.settings.blocks;

public enum BlockPhysicsType {
	OFF, BLOCKY, PARTICLES, FRACTURED_VOXEL, FRACTURED
}
