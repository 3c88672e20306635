/*
 * Keys a fire face by a long block position and a direction; record equality and hashing use both,
 * so one block's faces stay distinct.
 */
package net.draverix.physics.smoke.fire;

import net.minecraft.core.Direction;

record FireFaceKey(long blockPos, Direction normal) {
}
