package net.draverix.physics.liquid.compute;

/** A box in the liquid's local coordinates, from its minimum to its maximum corner. */
record AxisAlignedBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
}
