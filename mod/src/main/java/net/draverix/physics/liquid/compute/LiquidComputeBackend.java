/*
 * The contract a liquid simulation backend implements: scene inputs such as voxels, collision
 * boxes, gravity and queued particles; a simulation step and render preparation; the GPU buffers
 * used for drawing; and drains for contact events and rigid-body impulses. prepareFrame and
 * isReady default to true for backends with no warm-up work.
 */
package net.draverix.physics.liquid.compute;

import java.nio.ByteBuffer;
import java.util.List;

import net.draverix.render.gl.GpuBuffer;

import org.joml.Vector3f;

interface LiquidComputeBackend extends AutoCloseable {
    default boolean prepareFrame() {
        return true;
    }
    default boolean isReady() {
        return true;
    }
    void setVoxelWorld(VoxelWorld world);
    void setDynamicCollisionBoxes(List<DynamicCollisionBox> boxes);
    void setStaticCollisionBoxes(List<AxisAlignedBox> boxes);
    void setGravity(Vector3f gravity);
    void enqueueParticles(ByteBuffer bytes, int count);
    void step(float delta);
    void prepareRender(int sphereIndexCount);
    void reset();
    int particleArenaSize();
    GpuBuffer renderInstanceBuffer();
    GpuBuffer indirectDrawBuffer();
    List<LiquidContactEvent> drainContactEvents();
    List<LiquidRigidBodyImpulse> drainRigidBodyImpulses();
    @Override
    void close();
}
