package net.draverix.physics.smoke.fire;

import net.minecraft.class_2350;

/**
 * Identifies a face by packed block position plus normal, so two faces of one block are distinct
 * keys.
 */
record FireFaceKey(long blockPos, class_2350 normal) {
}
