/*
 * Checks that liquid particles settling on a dynamic collision box hand downward impulses to that
 * box's body. A GL compute backend is built on the hidden context, a 5 by 5 grid of particles is
 * dropped above one box, and 40 steps are run, draining impulses after each step and once more
 * after a GL finish.
 */
package net.draverix.physics.liquid.compute;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.draverix.render.HiddenGlContext;
import net.draverix.render.gl.GpuDevice;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class LiquidRigidCouplingTest {
    @Test
    void waterRestingOnABodyPushesItDown() {
        HiddenGlContext.makeCurrent();
        try (GlLiquidComputeBackend backend = new GlLiquidComputeBackend(GpuDevice.INSTANCE)) {
            // prepareFrame is polled until it reports ready; the loop body is empty, so nothing
            // else reaches the backend before then.
            while (!backend.prepareFrame()) {
            }
            // Body id 7 is the only id any drained impulse may carry.
            backend.setDynamicCollisionBoxes(List.of(new DynamicCollisionBox(7, new Vector3f(0, 1, 0),
                    new Vector3f(1, 0.25F, 1), new Quaternionf(), new Vector3f(), new Vector3f(), 0.1F)));
            // Each record is four floats, 16 bytes, in native order; x and z run from -0.4 to 0.4
            // in 0.2 steps at y 1.5.
            ByteBuffer spawns = ByteBuffer.allocateDirect(25 * 16).order(ByteOrder.nativeOrder());
            for (int x = 0; x < 5; x++)
                for (int z = 0; z < 5; z++) spawns.putFloat(x * 0.2F - 0.4F).putFloat(1.5F).putFloat(z * 0.2F - 0.4F).putFloat(6);
            spawns.flip();
            backend.enqueueParticles(spawns, 25);
            List<LiquidRigidBodyImpulse> impulses = new ArrayList<>();
            for (int step = 0; step < 40; step++) {
                backend.step(1 / 40F);
                impulses.addAll(backend.drainRigidBodyImpulses());
            }
            // glFinish waits for the queued GPU steps, so the last drain picks up impulses the
            // per-step drains could not yet see.
            org.lwjgl.opengl.GL11C.glFinish();
            impulses.addAll(backend.drainRigidBodyImpulses());

            assertFalse(impulses.isEmpty());
            // The band works out to 25 × 8 × 9.81 = 1962 times 0.3 and 1.5, so the sum must lie
            // between about 589 and 2943.
            float down = 0;
            for (LiquidRigidBodyImpulse impulse : impulses) {
                assertEquals(7, impulse.bodyId());
                down -= impulse.impulse().y;
            }
            // 25 particles of 8 kg resting for most of a second: about their weight times that time.
            assertTrue(down > 25 * 8 * 9.81F * 0.3F && down < 25 * 8 * 9.81F * 1.5F, "downward impulse " + down);
        }
    }
}
