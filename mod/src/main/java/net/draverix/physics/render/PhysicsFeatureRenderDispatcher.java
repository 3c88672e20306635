package net.draverix.physics.render;

import net.draverix.physics.BlockEntityVertexConsumer;

/** Draws physics features; block entities are caught into physics models through a shared consumer. */
public class PhysicsFeatureRenderDispatcher {
    public static class BlockEntityGroup {
        /** The consumer that catches the block entity being turned into a physics model. */
        public static BlockEntityVertexConsumer currentConsumer = new BlockEntityVertexConsumer();
    }
}
