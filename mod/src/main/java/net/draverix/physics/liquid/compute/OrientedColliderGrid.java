package net.draverix.physics.liquid.compute;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.lwjgl.system.MemoryUtil;

/**
 * The collider buffer of the kernels: a header (static count, dynamic count, cell size, padding),
 * then two vec4 per static box (min, max), then five vec4 per rigid body (centre and inverse mass,
 * half extents, rotation, linear and angular velocity).
 */
final class OrientedColliderGrid {
    record Upload(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {
            MemoryUtil.memFree(data);
        }
    }

    private OrientedColliderGrid() {
    }

    static Upload build(List<AxisAlignedBox> statics, List<DynamicCollisionBox> dynamics, float cellSize,
            float padding) {
        int bytes = 16 + statics.size() * 32 + dynamics.size() * 80;
        ByteBuffer data = MemoryUtil.memAlloc(bytes).order(ByteOrder.nativeOrder());
        data.putInt(statics.size()).putInt(dynamics.size()).putFloat(cellSize).putFloat(padding);
        for (AxisAlignedBox box : statics) {
            data.putFloat(box.minX()).putFloat(box.minY()).putFloat(box.minZ()).putFloat(0.0F);
            data.putFloat(box.maxX()).putFloat(box.maxY()).putFloat(box.maxZ()).putFloat(0.0F);
        }
        for (DynamicCollisionBox box : dynamics) {
            data.putFloat(box.center().x).putFloat(box.center().y).putFloat(box.center().z)
                    .putFloat(box.inverseMass());
            data.putFloat(box.halfExtents().x).putFloat(box.halfExtents().y).putFloat(box.halfExtents().z)
                    .putFloat(0.0F);
            data.putFloat(box.rotation().x).putFloat(box.rotation().y).putFloat(box.rotation().z)
                    .putFloat(box.rotation().w);
            data.putFloat(box.linearVelocity().x).putFloat(box.linearVelocity().y)
                    .putFloat(box.linearVelocity().z).putFloat(0.0F);
            data.putFloat(box.angularVelocity().x).putFloat(box.angularVelocity().y)
                    .putFloat(box.angularVelocity().z).putFloat(0.0F);
        }
        data.flip();
        return new Upload(data);
    }
}
